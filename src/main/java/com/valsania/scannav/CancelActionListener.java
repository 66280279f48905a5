package com.valsania.scannav;

import android.content.DialogInterface;

import com.valsania.scannav.geo.ErrorReporter;

class CancelActionListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;
  final ErrorReporter action;
  final boolean enabled;

  CancelActionListener(ScanNavActivity activity, ErrorReporter action, boolean enabled) {
    this.activity = activity;
    this.action = action;
    this.enabled = enabled;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Deletes reports using the flag fixed at construction; the button index is ignored.
    action.deleteReports(enabled);
  }
}
