/*
 * Turns a view click into a call of ChartInstallDialog's static install method with the dialog
 * given at construction, so every click reruns install on that same dialog instance.
 */
package com.valsania.scannav.charts;

import android.view.View;

class InstallButtonListener implements View.OnClickListener {
   final ChartInstallDialog owner;

   InstallButtonListener(ChartInstallDialog dialog) {
      this.owner = dialog;
   }

   /**
    * Reruns the install step of the owning dialog.
    */
   @Override
   public void onClick(View view) {
      ChartInstallDialog.install(this.owner);
   }
}
