/*
 * Hosts the download list screen and registers itself as ScanNavActivity's foreground activity
 * while resumed. It clears that on pause and again on destroy.
 */
package com.valsania.scannav.charts;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;

public class DownloadListActivity extends FragmentActivity {
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listdownloads_activity);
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
