package com.valsania.scannav;

import android.content.DialogInterface;

class RestoreDefaultClick implements DialogInterface.OnClickListener
{
	final Runnable action;

	RestoreDefaultClick(ScanNavActivity activity, final Runnable action)
	{
		this.action = action;
	}

	/**
	 * Puts the last track back as current and allows new tracks before running the action.
	 */
	public void onClick(DialogInterface dlg, int risp)
	{
		ScanNavActivity.currentTrack = ScanNavActivity.lastTrack;
		ScanNavActivity.trackCreationBlocked = false;
		action.run();
	}
}
