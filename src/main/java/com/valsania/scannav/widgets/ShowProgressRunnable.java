/*
 * Runnable that, when run, makes the progress container visible, adds the progress view to it, and
 * then makes that view visible.
 */
package com.valsania.scannav.widgets;

import android.view.View;

class ShowProgressRunnable implements Runnable {
	
	final ProgressContainer container;
	final MLProgressView progressView;
	
	ShowProgressRunnable(final ProgressContainer container, final MLProgressView progressView){
		this.container = container;
		this.progressView = progressView;
	}

	@Override
	public void run() {
		container.setVisibility(View.VISIBLE);
		container.addView(progressView);
		
		if ( progressView != null ) {
			// The view is shown only after it has been attached.
			progressView.setVisibility(View.VISIBLE);
		}
	}

}
