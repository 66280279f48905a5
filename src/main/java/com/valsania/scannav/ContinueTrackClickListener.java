/*
 * Dialog button listener for resuming the previous track: it restores shared static track state in
 * ScanNavActivity, then runs the caller's follow-up action.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class ContinueTrackClickListener implements DialogInterface.OnClickListener
{
	final Runnable action;

	ContinueTrackClickListener(ScanNavActivity activity, final Runnable action)
	{
		this.action = action;
	}

	/**
	 * Puts the last track back as current and allows new tracks before running the action.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		ScanNavActivity.currentTrack = ScanNavActivity.lastTrack;
		ScanNavActivity.trackCreationBlocked = false;
		// The action runs last, so it already sees lastTrack as the current track.
		action.run();
	}
}
