package com.valsania.scannav.nmea;

import android.location.LocationListener;

/**
 * Reports one fixed status under the parser's provider name to all UI listeners, without extras.
 */
class StatusDispatcher implements Runnable {
	final NmeaParser tracker;
	final int status;

	StatusDispatcher(NmeaParser aTracker, int aStatus) {
		tracker = aTracker;
		this.status = aStatus;
	}

	@Override
	public void run() {
		synchronized (tracker.uiListeners) {
			for (LocationListener listener : tracker.uiListeners) {
				listener.onStatusChanged(tracker.providerName, status,
						null);
			}
		}
	}
}
