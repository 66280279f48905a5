/*
 * Runnable that copies an MLProgressView's secondaryProgress into its progressBar, then
 * invalidates the view so it redraws.
 */
package com.valsania.scannav.widgets;

class SecondaryProgressUpdater implements Runnable {
    final MLProgressView view;

    SecondaryProgressUpdater(MLProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.progressBar.setSecondaryProgress(view.secondaryProgress);
        view.invalidate();
    }
}
