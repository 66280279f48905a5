/*
 * Dialog button listener that deletes stored error reports through the ErrorReporter it was built
 * with.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

import com.valsania.scannav.geo.ErrorReporter;

class DeleteReportsClickListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;
  final ErrorReporter reporter;
  /**
   * Chosen by whoever builds the listener and handed unchanged to deleteReports on every click.
   */
  final boolean laterReports;

  DeleteReportsClickListener(ScanNavActivity activity, ErrorReporter reporter, boolean laterReports) {
    this.activity = activity;
    this.reporter = reporter;
    this.laterReports = laterReports;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Deletes reports using the flag fixed at construction; the button index is ignored.
    reporter.deleteReports(laterReports);
  }
}
