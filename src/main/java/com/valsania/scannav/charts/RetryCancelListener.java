/*
 * Gives a retry dialog a button listener whose click runs no code, leaving the outcome of the
 * press to the dialog itself.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

/**
 * Holds the controller but takes no action on click.
 */
class RetryCancelListener implements DialogInterface.OnClickListener {
   final ChartDownloadManager controller;

   RetryCancelListener(ChartDownloadManager manager) {
      this.controller = manager;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
