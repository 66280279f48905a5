/*
 * Runnable that switches GPS on or off for the activity and, when GPS ends up active with a known
 * location, centres the map on that location.
 */
package com.valsania.scannav;

import android.location.Location;

class GpsActivationTask implements Runnable {
	  final ScanNavActivity activity;
	  /**
	   * Requested GPS state: true creates or reuses a track and then enables GPS, false only
	   * disables it.
	   */
	  final boolean newState;
	  
		GpsActivationTask(ScanNavActivity activity, boolean state) {
	    this.activity = activity;
	    this.newState = state;
	  }

	  
		@Override
	  public void run()
	  {
	    // The track is created before GPS is switched on.
	    if( newState )
	    {
	    	activity.getOrCreateTrack();
	    }
	    
	    // The centring below tests isGpsActive afterwards instead of newState.
	    activity.setGpsEnabled(newState);

	    // Centres only if GPS ended up active and a location is known; centerOn takes longitude
	    // first.
	    if( activity.isGpsActive() )
	    {
	      Location loc = ScanNavActivity.getLocation(activity);

	      if( loc != null )
	      {
	    	activity.navView.centerOn(loc.getLongitude(), loc.getLatitude());

	      }
	    }

	  }
}
