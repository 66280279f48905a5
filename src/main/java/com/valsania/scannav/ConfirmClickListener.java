/*
 * Handles the chart library confirm dialog: only the positive button saves the pending changes and
 * then reloads the chart libraries.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final ScanNavActivity activity;
	final ChartLibDialog callback;
	ConfirmClickListener(ScanNavActivity activity, ChartLibDialog callback)
	{
		this.activity=activity;
		this.callback=callback;
	}
	
  public void onClick(DialogInterface dialog, int which)
  {
    if( which==DialogInterface.BUTTON_POSITIVE )
    {
      callback.saveChanges();
      ScanNavActivity.reloadChartLibraries(activity);
    }
  }
}
