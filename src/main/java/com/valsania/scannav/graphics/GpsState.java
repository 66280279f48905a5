/*
 * Enumerates the GPS states; name() and toString() return the constant names as written.
 */
package com.valsania.scannav.graphics;

/**
 * Possible GPS states, in declaration order.
 */
public enum GpsState {
	Ok,
	Inactive,
	NoReception,
	Network
}
