/*
 * Dialog button listener for starting a fresh track: it clears the shared current track in
 * ScanNavActivity, unblocks track creation, then runs the given action.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class NewTrackClickListener implements DialogInterface.OnClickListener
{
	final Runnable action;

	NewTrackClickListener(ScanNavActivity activity, final Runnable action)
	{
		this.action = action;
	}

	/**
	 * Drops the current track but, unlike NoTrackClickListener, allows a new one to be created.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		ScanNavActivity.currentTrack=null;
		ScanNavActivity.trackCreationBlocked = false;
		action.run();
	}
	
}
