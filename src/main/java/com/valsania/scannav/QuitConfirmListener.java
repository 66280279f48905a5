/*
 * Ends the main screen from a confirmation dialog by finishing the activity it was built with; the
 * button index is ignored.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

/**
 * "Yes" of the quit confirmation: finishes the activity; onDestroy does the saving.
 */
class QuitConfirmListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;

  QuitConfirmListener(ScanNavActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
