package com.valsania.scannav;

import android.content.DialogInterface;

class RunOnPositiveClick implements DialogInterface.OnClickListener
{
	final Runnable action;

	RunOnPositiveClick(final ScanNavActivity activity, final Runnable action)
	{
		this.action = action;
	}

	/**
	 * Drops the current track and blocks creating a new one, whatever button was pressed.
	 */
	public void onClick(DialogInterface dlg, int risp)
	{
		ScanNavActivity.currentTrack = null;
		ScanNavActivity.trackCreationBlocked = true;
		action.run();
	}
}
