/*
 * Click listener whose onClick does nothing; the constructor does not store the dialog passed to
 * it.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
   DismissDialogListener(ChartInstallDialog dialog) {
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
