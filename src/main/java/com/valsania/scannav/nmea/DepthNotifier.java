package com.valsania.scannav.nmea;

import android.location.LocationListener;

/**
 * Passes the parser's depthMeters to each GpsListener among the UI listeners via onDepthChanged.
 */
class DepthNotifier implements Runnable {
	final NmeaParser tracker;

	DepthNotifier(NmeaParser aTracker) {
		tracker = aTracker;
	}

	@Override
	public void run() {

		synchronized (tracker.uiListeners) {
			for (LocationListener listener : tracker.uiListeners) {
				if (listener instanceof GpsListener)
					((GpsListener) listener).onDepthChanged(tracker.depthMeters);
			}
		}
	}
}
