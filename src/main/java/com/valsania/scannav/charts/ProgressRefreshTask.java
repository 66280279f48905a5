/*
 * Runs on the UI thread, posted by ProgressThread, to make the fragment's adapter redraw.
 */
package com.valsania.scannav.charts;

class ProgressRefreshTask implements Runnable {
    final ProgressThread thread;

    ProgressRefreshTask(ProgressThread th) {
        thread = th;
    }

    @Override
    public void run() {
        thread.fragment.adapter.notifyDataSetChanged();
    }
}
