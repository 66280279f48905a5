package com.valsania.scannav.nmea;

import android.location.LocationListener;

/**
 * Passes the parser's depthMeters to each GpsListener among the UI listeners via onDepthChanged.
 */
class DepthNotifier implements Runnable {
	final NmeaParser parser;

	DepthNotifier(NmeaParser aParser) {
		parser = aParser;
	}

	@Override
	public void run() {

		synchronized (parser.uiListeners) {
			for (LocationListener listener : parser.uiListeners) {
				if (listener instanceof GpsListener)
					((GpsListener) listener).onDepthChanged(parser.depthMeters);
			}
		}
	}
}
