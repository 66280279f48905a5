package com.valsania.scannav;

import android.content.DialogInterface;

import com.valsania.scannav.geo.ErrorReporter;

class ActivityActionListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;
  final ErrorReporter action;

  ActivityActionListener(ScanNavActivity activity, ErrorReporter action) {
    this.activity = activity;
    this.action = action;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Keeps the reports for later; they are neither sent nor deleted.
    action.moveReportsToLater();
  }
}
