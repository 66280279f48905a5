/*
 * Dialog button handler that asks the ChartDownloadManager to restart its download on any click,
 * whichever button was pressed.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

class ReloadDialogListener implements DialogInterface.OnClickListener {
   final ChartDownloadManager controller;

   ReloadDialogListener(ChartDownloadManager controller) {
      this.controller = controller;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      controller.restartDownload();
   }
}
