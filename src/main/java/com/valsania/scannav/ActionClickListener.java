package com.valsania.scannav;

import android.content.DialogInterface;

import com.valsania.scannav.geo.ErrorReporter;

class ActionClickListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;
  final ErrorReporter action;
  final boolean enabled;

  ActionClickListener(ScanNavActivity activity, ErrorReporter action, boolean enabled) {
    this.activity = activity;
    this.action = action;
    this.enabled = enabled;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Passes the activity and the flag fixed at construction; the clicked button index is ignored.
    action.sendReports(activity, enabled);
  }
}
