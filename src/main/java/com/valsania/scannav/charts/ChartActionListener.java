/*
 * Dialog button handler tied to one file and folder: any button click passes both to the owning
 * ChartInstallDialog's startInstallService, whichever button fired.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

class ChartActionListener implements DialogInterface.OnClickListener {
   final ChartInstallDialog owner;
   final String fileName;
   final String folderName;

   ChartActionListener(ChartInstallDialog dialog,
         String filename,
         String folderName) {
      this.owner = dialog;
      this.fileName = filename;
      this.folderName = folderName;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      owner.startInstallService(this.fileName, this.folderName);
   }
}
