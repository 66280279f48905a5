/*
 * Dialog button listener that sends the user to chart downloads by passing the activity it was
 * built with to a static opener.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class ChartDownloadsClickListener implements DialogInterface.OnClickListener {
  final ScanNavActivity activity;

  ChartDownloadsClickListener(ScanNavActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any button this is attached to opens chart downloads.
    ScanNavActivity.openChartDownloads(activity);
  }
}
