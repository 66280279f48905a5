/*
 * Runnable that, when run, sets the progress view's text field to the fixed text given at
 * construction.
 */
package com.valsania.scannav.widgets;

class ProgressTextUpdater implements Runnable {
	
	final MLProgressView progressView;
	final CharSequence text;
	
	ProgressTextUpdater(MLProgressView progressView, CharSequence text){
		this.progressView = progressView;
		this.text = text;
	}

	@Override
	public void run() {
		this.progressView.progressText.setText(this.text);
	}

}
