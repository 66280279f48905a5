/*
 * Sends the activity's licence request when the view is clicked.
 */
package com.valsania.scannav;

import android.view.View;

class LicenceClickListener implements View.OnClickListener
{
final LicenceActivity activity;	
	LicenceClickListener(LicenceActivity activity){
		this.activity=activity;
	}
  @Override
  public void onClick(View view)
  {
	  LicenceActivity.sendLicenceRequest(activity);	  
  }
  
}
