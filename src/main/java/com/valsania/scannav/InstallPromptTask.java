/*
 * Runnable that asks whether to download and install charts. It asks only when the chart manager
 * reports no charts; Yes and No go to separate listeners.
 */
package com.valsania.scannav;

import android.app.AlertDialog;

class InstallPromptTask implements Runnable {
  final ScanNavActivity activity;
  InstallPromptTask(ScanNavActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void run() {
    // A count of zero or below counts as no charts installed.
    if (activity.chartManager.chartCount() <= 0) {
      new AlertDialog.Builder(activity).setTitle(R.string.action_dlinstcharts).setMessage(R.string.dlinstallquery)
          .setPositiveButton(R.string.yes_button, new ChartDownloadsClickListener(activity))
          .setNegativeButton(R.string.no_button, new DeclineInstallClickListener(activity))
          .show();
    }
  }
}
