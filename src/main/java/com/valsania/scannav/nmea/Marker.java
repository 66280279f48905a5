package com.valsania.scannav.nmea;

/**
 * Only passed as a constructor argument; it carries no state.
 */
class Marker
{
	// Marker type passed to the listener thread constructors.
}
