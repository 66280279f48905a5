/*
 * Dialog button listener that sends stored error reports through the ErrorReporter it was built
 * with.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

import com.valsania.scannav.geo.ErrorReporter;

class SendReportsClickListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;
  final ErrorReporter reporter;
  /**
   * Decided when the dialog is built and forwarded unchanged with every click.
   */
  final boolean laterReports;

  SendReportsClickListener(ScanNavActivity activity, ErrorReporter reporter, boolean laterReports) {
    this.activity = activity;
    this.reporter = reporter;
    this.laterReports = laterReports;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Passes the activity and the flag fixed at construction; the clicked button index is ignored.
    reporter.sendReports(activity, laterReports);
  }
}
