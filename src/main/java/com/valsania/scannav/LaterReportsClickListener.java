/*
 * Dialog button listener bound to one ErrorReporter; any click on it triggers that reporter's
 * move-to-later step, whatever button index arrives.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

import com.valsania.scannav.geo.ErrorReporter;

class LaterReportsClickListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;
  final ErrorReporter reporter;

  LaterReportsClickListener(ScanNavActivity activity, ErrorReporter reporter) {
    this.activity = activity;
    this.reporter = reporter;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Keeps the reports for later; they are neither sent nor deleted.
    reporter.moveReportsToLater();
  }
}
