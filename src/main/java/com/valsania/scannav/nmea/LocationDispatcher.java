/*
 * Runnable that hands the parser's current location to every UI listener, holding the listener
 * list's lock throughout.
 */
package com.valsania.scannav.nmea;

import android.location.LocationListener;

class LocationDispatcher implements Runnable {
	final NmeaParser parser;

	LocationDispatcher(NmeaParser aParser) {
		parser = aParser;
	}

	@Override
	public void run() {
		synchronized (parser.uiListeners) {
			for (LocationListener listener : parser.uiListeners)
				listener.onLocationChanged(parser.location);
		}
	}
}
