/*
 * Dialog button listener for carrying on without a track; it changes shared static track state in
 * ScanNavActivity before it hands control to the given action.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class NoTrackClickListener implements DialogInterface.OnClickListener
{
	final Runnable action;

	NoTrackClickListener(final ScanNavActivity activity, final Runnable action)
	{
		this.action = action;
	}

	/**
	 * Drops the current track and blocks creating a new one, whatever button was pressed.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		ScanNavActivity.currentTrack = null;
		ScanNavActivity.trackCreationBlocked = true;
		// The action runs last, so it already sees track creation blocked.
		action.run();
	}
}
