/*
 * Inflates a layout holding a ThreeStateButton and a label, initializes both from XML attributes,
 * and forwards all state and listener calls to the button.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsania.scannav.R;

/**
 * This component is basically a bridge to the internal ThreeStateButton component
 */
public class ThreeStateCheckBox extends LinearLayout {

    private TextView label;
    private ThreeStateButton box;
    
    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {

        setOrientation(HORIZONTAL);
                
        // inflate attaches the layout to this view, so the findViewById calls below search its
        // children.
        inflate(context, R.layout.three_state_checkbox_internal, this);

        box = (ThreeStateButton) findViewById(R.id.box);
        label = (TextView) findViewById(R.id.label);
        String labelText = "";
        int state = 0;
        
        if(attrs != null) {
            // Label comes from the android namespace and is null when absent, which setText shows
            // as empty.
            labelText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "label");
            // State comes from the app namespace; setState reduces it modulo 3.
            state = attrs.getAttributeIntValue("http://www.scannav.com", "state", 0);
        }
        
        box.setState(state);
        label.setText(labelText);
    }

    public ThreeStateCheckBox(Context context) {
        super(context);
        // No attributes, so the label is empty and the state is 0.
        init(context, null);
    }

    public int getState() {
        return box.getState();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        box.setClickListener(clickListener);
    }

    public void setState(int state) {
        box.setState(state);
    }
    
    public final void setLabel(CharSequence text) {
        label.setText(text);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {

        // Replaces the ThreeStateClickListener the button installed on itself; setClickListener
        // leaves that listener in place.
        box.setOnClickListener(l);
    }
}
