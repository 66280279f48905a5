package com.valsania.scannav.charts;

import android.content.DialogInterface;

/**
 * Click handler with no action of its own.
 */
class DismissDialogListener2 implements DialogInterface.OnClickListener {
   DismissDialogListener2(ChartInstallDialog context) {
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
