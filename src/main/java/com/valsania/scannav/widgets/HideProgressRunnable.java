/*
 * Runnable that, when run, sets a view to GONE and then removes it from its progress container, in
 * that order.
 */
package com.valsania.scannav.widgets;

import android.view.View;

class HideProgressRunnable implements Runnable {
	
	final View view;
	final ProgressContainer container;
	
	HideProgressRunnable(ProgressContainer container, View view){
		this.container = container;
		this.view = view;
	}

	@Override
	public void run() {
		if ( view != null ) {
			view.setVisibility(View.GONE);
		}
		container.removeView(view);
	}

}
