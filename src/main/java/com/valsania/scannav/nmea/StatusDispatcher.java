/*
 * Runnable that reports one fixed status code, under the parser's provider name, to every UI
 * listener while holding the listener list's lock, with no extras.
 */
package com.valsania.scannav.nmea;

import android.location.LocationListener;

class StatusDispatcher implements Runnable {
	final NmeaParser parser;
	final int status;

	StatusDispatcher(NmeaParser aParser, int aStatus) {
		parser = aParser;
		this.status = aStatus;
	}

	@Override
	public void run() {
		synchronized (parser.uiListeners) {
			for (LocationListener listener : parser.uiListeners) {
				listener.onStatusChanged(parser.providerName, status,
						null);
			}
		}
	}
}
