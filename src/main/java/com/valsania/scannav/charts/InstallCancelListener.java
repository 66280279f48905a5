/*
 * Gives a dialog button a listener whose click runs no code of its own, so any effect of the press
 * comes from the dialog itself.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

/**
 * Click handler with no action of its own.
 */
class InstallCancelListener implements DialogInterface.OnClickListener {
   InstallCancelListener(ChartInstallDialog dialog) {
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
