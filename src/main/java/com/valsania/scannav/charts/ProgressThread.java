/*
 * Refreshes a download list fragment's rows about every 500 ms and posts a redraw to the UI
 * thread. It loops only while it is still the fragment's updateThread and not interrupted, so
 * replacing that field stops it after the current sleep.
 */
package com.valsania.scannav.charts;

import android.app.Activity;
import android.util.Log;

class ProgressThread extends Thread {
    final DownloadListFragment fragment;

    ProgressThread(DownloadListFragment frag, EmptyMarker defaultMarker) {
        fragment = frag;
    }

    @Override
    public void run() {
        while (Thread.interrupted() == false && this == fragment.updateThread) {
            fragment.updateList();
            Activity act = fragment.getActivity();
            if (act != null) {
                act.runOnUiThread(new ProgressRefreshTask(this));
            } else {
                Log.e("DownloadListFragment", "ProgressThread: Null Activity!!");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized (fragment) {
            // Clears the field only if no newer thread has taken it over.
            if (fragment.updateThread == this) {
                fragment.updateThread = null;
            }
        }
    }
}
