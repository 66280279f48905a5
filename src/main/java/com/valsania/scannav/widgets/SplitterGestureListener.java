/*
 * Gesture listener that resizes a splitter's target view as a finger drags. onDown records the raw
 * screen position. Each onScroll then applies the movement since the previous event to the
 * target's width or height, choosing width when the target's height fills its parent.
 */
package com.valsania.scannav.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class SplitterGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	final SplitterControl control;
	private float lastRawX = 0;
	private float lastRawY = 0;
	
	public SplitterGestureListener(final SplitterControl control) {
		this.control = control;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		lastRawX = e.getRawX();
		lastRawY = e.getRawY();		
		return true;
	}
	
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
    	
    	if ( control.target == null ) {
    		return false;
    	};
    	
    	// Raw screen coordinates keep the delta independent of any view's position. For example,
    	// last x 100 and current x 130 gives deltaX 30, which widens the target by 30.
    	final float deltaX = e2.getRawX() - lastRawX;
    	final float deltaY = e2.getRawY() - lastRawY;
    	
    	lastRawX = e2.getRawX();
    	lastRawY = e2.getRawY();
    	
    	final ViewGroup.LayoutParams params = control.target.getLayoutParams();
    	
    	if ( params.height == ViewGroup.LayoutParams.MATCH_PARENT ) {
    		// vertical split (column)
    		final int newWidth = params.width + (int) deltaX;
    		// Clamped at zero: for example, width 20 dragged by -50 becomes 0.
    		if ( newWidth < 0 ) {
    			params.width = 0;
    		} else {
    			params.width = newWidth;
    		}
    	} else {
    		// horizontal split (Line)
    		final int newHeight = params.height + (int) deltaY;
    		if ( newHeight < 0 ) {
    			params.height = 0;
    		} else {
        		params.height = newHeight;
    		}
    	}

    	control.target.setLayoutParams(params);
    	
    	return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, 
    		float velocityX, float velocityY) {
    	
        return false;
    }

}
