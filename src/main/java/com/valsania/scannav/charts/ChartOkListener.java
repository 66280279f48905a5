/*
 * Click handler for the properties dialog's OK button; it adds nothing to the dialog's own
 * dismissal.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

class ChartOkListener implements DialogInterface.OnClickListener {

  ChartOkListener(ChartPropertiesDialog target){

  }
  
  public void onClick(DialogInterface dialog, int id) {
  }
}
