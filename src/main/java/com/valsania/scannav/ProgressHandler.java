/*
 * Each message advances the licence activity's counter and progress bar by one. While the dialog
 * exists, it also sends resultHandler a new message 100 ms later. At 60, both reset to zero and no
 * message is sent. A null resultHandler stops the cycle.
 */
package com.valsania.scannav;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
  final LicenceActivity activity;

  ProgressHandler(LicenceActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    if (activity.resultHandler == null) {
      return;
    }
    if (activity.progress >= 60) {
      activity.progress = 0;
      if (activity.progressDialog != null) {
        activity.progressDialog.setProgress(0);
      }
    } else {
      activity.progress++;
      if (activity.progressDialog != null) {
        activity.progressDialog.incrementProgressBy(1);
        activity.resultHandler.sendEmptyMessageDelayed(0, 100);
      }
    }
  }
}
