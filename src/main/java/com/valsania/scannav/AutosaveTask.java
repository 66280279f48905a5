/*
 * Timer task that drives the activity's autosave: each time the timer fires, it hands control to
 * the activity's stop, save and restart methods in turn.
 */
package com.valsania.scannav;

import java.util.TimerTask;

class AutosaveTask extends TimerTask
{
	final ScanNavActivity activity;

	AutosaveTask(final ScanNavActivity activity, final ChartInstallReceiver chartInstallReceiver)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Runs on the Timer thread; autosave is stopped during the save, then restarted.
		this.activity.stopAutosave();
		this.activity.autoSave();
		this.activity.restartAutosave();
	}
}
