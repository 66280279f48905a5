/*
 * Runnable that copies an MLProgressView's progress field into its progressBar when run.
 */
package com.valsania.scannav.widgets;

class ProgressUpdater implements Runnable {
    final MLProgressView view;

    ProgressUpdater(MLProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.progressBar.setProgress(view.progress);
    }
}
