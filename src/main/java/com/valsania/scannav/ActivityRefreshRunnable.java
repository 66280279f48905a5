/*
 * When run, reapplies the activity's list fragment visibility using showListObjects as read at
 * that moment, not at construction.
 */
package com.valsania.scannav;

class ActivityRefreshRunnable implements Runnable
{
	final ScanNavActivity activity;

	ActivityRefreshRunnable(final ScanNavActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		this.activity.applyListFragmentVisibility(this.activity.showListObjects);
	}
}
