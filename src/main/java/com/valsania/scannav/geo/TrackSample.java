/*
 * Holds one timestamped value in a RunningAverage ring buffer slot.
 */
package com.valsania.scannav.geo;

class TrackSample {
	long timeMillis;
	double value;
}
