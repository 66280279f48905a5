package com.valsania.scannav;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Like ShowTextMessageRunnable, but the message is a string resource; run it on the UI thread.
 */
final class ShowResourceMessageRunnable implements Runnable
{
	final Activity	activity;

	final int		titleResId;

	final int		messageResId;

	ShowResourceMessageRunnable(Activity activity, int titleResId, int messageResId)
	{
		this.activity = activity;
		this.titleResId = titleResId;
		this.messageResId = messageResId;
	}

	@Override
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(this.titleResId);
		builder.setMessage(this.messageResId);
		builder.setPositiveButton(R.string.ok_button, null);
		builder.show();
	}
}
