/*
 * Timer task that cancels the tracker's timer, runs the static timeout check on the tracker, then
 * calls scheduleTimeout, in that order.
 */
package com.valsania.scannav.nmea;

import java.util.TimerTask;

class UpdateTask extends TimerTask {
    final LocationTracker tracker;

    UpdateTask(LocationTracker aTracker, NoReceptionTask noReceptionTask) {
        tracker = aTracker;
    }

    public void run() {
        tracker.cancelTimer();
        LocationTracker.checkTimeout(tracker);
        tracker.scheduleTimeout();
    }
}
