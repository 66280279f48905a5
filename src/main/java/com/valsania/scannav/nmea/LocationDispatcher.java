package com.valsania.scannav.nmea;

import android.location.LocationListener;

class LocationDispatcher implements Runnable {
	final NmeaParser tracker;

	LocationDispatcher(NmeaParser aTracker) {
		tracker = aTracker;
	}

	@Override
	public void run() {
		// Delivers the parser's current location to every UI listener while holding the list lock.
		synchronized (tracker.uiListeners) {
			for (LocationListener listener : tracker.uiListeners)
				listener.onLocationChanged(tracker.location);
		}
	}
}
