/*
 * Runnable that sets the tracker's boat to the NoReception state, and does nothing when no boat is
 * set.
 */
package com.valsania.scannav.nmea;

import com.valsania.scannav.graphics.GpsState;

class NoReceptionTask implements Runnable {

    final LocationTracker tracker;

    NoReceptionTask(LocationTracker aTracker) {
        tracker = aTracker;
    }

    public void run() {
        if (tracker.boat != null) tracker.boat.setState(GpsState.NoReception);
    }
}
