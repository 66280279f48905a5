package com.valsania.scannav;

import android.content.DialogInterface;

class RunOnNegativeClick implements DialogInterface.OnClickListener
{
	final Runnable action;

	RunOnNegativeClick(ScanNavActivity activity, final Runnable action)
	{
		this.action = action;
	}

	/**
	 * Drops the current track but, unlike RunOnPositiveClick, allows a new one to be created.
	 */
	public void onClick(DialogInterface dlg, int risp)
	{
		ScanNavActivity.currentTrack=null;
		ScanNavActivity.trackCreationBlocked = false;
		action.run();
	}
	
}
