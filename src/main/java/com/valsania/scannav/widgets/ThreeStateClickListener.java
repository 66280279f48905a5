/*
 * Click listener that passes its button to ThreeStateButton.cycleState on every click, ignoring
 * which view was clicked.
 */
package com.valsania.scannav.widgets;

import android.view.View;

class ThreeStateClickListener implements View.OnClickListener {
	
	final ThreeStateButton button;
	
	ThreeStateClickListener(ThreeStateButton button){
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		ThreeStateButton.cycleState(button);
		
	}

}
