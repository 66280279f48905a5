/*
 * Button that cycles through states 0, 1 and 2 and paints over a checkbox-off background: a gray
 * square for 0, nothing extra for 1, a green tick for 2. Both cycleState and onKeyUp advance the
 * state modulo 3, redraw, and then call the separately stored clickListener.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Three state checkbox button
 */
public class ThreeStateButton extends Button {
    
    /**
     * Kept apart from the OnClickListener that initialize installs on the button itself.
     */
    private View.OnClickListener clickListener = null;
    private int state;
    
    private Paint paint;
    
    /**
     * Field initializers run before the constructor body, so this drawable is ready when
     * initialize sets it as the background.
     */
    private Drawable offBackground = getResources().getDrawable(android.R.drawable.checkbox_off_background);

    public ThreeStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    public ThreeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    private Rect r = new Rect();
    
    private void initialize() {
        this.state = 0;
        
        // Setup the tick mark paint
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float density = dm.density;
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Line width scales with screen density, e.g. density 2 gives an 8-pixel tick.
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.argb(255, 0, 198, 0));
        setBackgroundDrawable(offBackground);

        // Setup listener to make checkbox active
        setOnClickListener(new ThreeStateClickListener(this));
    }

    public int getState() {
        return state;
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setState(int state) {
        // Reduces the state modulo 3, e.g. 4 becomes 1; a negative input stays negative and draws
        // like state 1.
        this.state = state % 3;
        invalidate();
    }
    
    /**
     * Advances the button to its next state and notifies the click listener.
     * @param b the button to advance
     */
    static void cycleState(ThreeStateButton b) {
        // The state changes and redraws before the listener runs, so the listener sees the new
        // state.
        b.state = (b.state + 1) % 3;
        b.invalidate();
        if (b.clickListener != null) {
            b.clickListener.onClick(b);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        super.onDraw(canvas);
        
        switch(state) {
            case 0:
                // Hide the background
            {
            // The vertical inset also uses the width, so on a 100x100 button the gray square spans
            // 30..70 on both axes.
            float x1 = getWidth() * 0.3f;
            float x2 = getWidth() - x1;
            float y1 = x1;
            float y2 = getHeight() - x1;
            canvas.save();
            canvas.clipRect(x1,y1,x2,y2);
            canvas.drawARGB(255,128,128,128);
            canvas.restore();
            }
            break;
            case 2:
            {
            // On a 100x100 button, x1=y1=20, x2=y2=80, x3=44 and y4=62, so the tick runs from
            // (80,20) to (44,80) to (20,62).
            float x1 = getWidth() * 0.2f;
            float x2 = getWidth() - x1;
            float y1 = x1;
            float y2 = getHeight() - x1;
            
            float d = x2 - x1;
            
            float x3 = x1 + d * 0.4f;
            float y3 = y2;

            float y4 = y2 - 0.3f * (y2 - y1);
            
            canvas.drawLine(x2, y1, x3, y3, paint);
            canvas.drawLine(x3, y3, x1, y4, paint);

            }
            break;
            default:
                // leave it be
        }   
        
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only D-pad center key-up advances; after clearing the pressed look it returns false,
        // reporting the key as unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            if (event.getAction() == KeyEvent.ACTION_UP) {
            state = (state + 1) % 3;
            invalidate();
            if (clickListener != null) {
                clickListener.onClick(this);
            }
            setPressed(false);
            return false;
        }
        // Other keys, Enter and Space among them, are left to the button's own handling.
        return super.onKeyUp(keyCode, event);
    }
}
