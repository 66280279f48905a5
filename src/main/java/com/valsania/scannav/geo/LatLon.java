package com.valsania.scannav.geo;

/** Simple geo point using floating point values. */
public class LatLon {
	public double lon = 0;
	public double lat = 0;
	
	/**
	 * Copies values, so the two points stay separate objects.
	 */
	public void copyFrom(LatLon source) {
		this.lon = source.lon;
		this.lat = source.lat;
	}
}
