/*
 * Spinner that installs an IconAdapter as its adapter once inflation from XML finishes.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class WPSpinnerControl extends Spinner {

    public WPSpinnerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WPSpinnerControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        
        // Replaces any adapter set during construction, such as one built from android:entries.
        setAdapter(new IconAdapter(getContext()));
        
        super.onFinishInflate();
    }
}
