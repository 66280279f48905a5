/*
 * View that sends every touch to a GestureDetector driven by a SplitterGestureListener. That
 * listener is given this view, and through it the target set by setTarget.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SplitterControl extends View {

    public SplitterControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        gestureDetector = new GestureDetector(context, new SplitterGestureListener(this));
    }

    private GestureDetector gestureDetector = null;
    
    View target = null;
    
    public void setTarget(View target) {
        this.target = target;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
            // Returning true claims the whole gesture, so the following move and up events keep
            // arriving here.
            return true;
        } else
        return super.onTouchEvent(event);
    }
}
