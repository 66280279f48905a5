/*
 * Hosts the chart pack list screen without a title bar. It keeps ScanNavActivity's foreground
 * activity set to itself while resumed and clears it on pause and again on destroy.
 */
package com.valsania.scannav.charts;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;

public class DLChartsListActivity extends FragmentActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the title bar
        Window window = getWindow();
        // requestFeature must run before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlchartslist_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScanNavActivity.setForegroundActivity(this);
	}
	@Override
	protected void onPause() {
		ScanNavActivity.clearForegroundActivity(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ScanNavActivity.clearForegroundActivity(this);
		super.onDestroy();
	}
  
  
}
