package com.valsania.scannav.nmea;

import android.location.LocationListener;

/**
 * Adds a depth callback on top of all LocationListener callbacks.
 */
public interface GpsListener extends LocationListener {
	public void onDepthChanged(double depth);
}
