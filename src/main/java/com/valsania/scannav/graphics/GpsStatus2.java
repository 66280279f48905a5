package com.valsania.scannav.graphics;

/**
 * Possible GPS states, in declaration order.
 */
public enum GpsStatus2 {
	Ok,
	Inactive,
	NoReception,
	Network
}
