/*
 * Dialog button listener that finishes the given LicenceActivity, whichever button was pressed.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
  final LicenceActivity activity;

  FinishClickListener(LicenceActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
