/*
 * Wraps a one-button message dialog in a Runnable, so code off the UI thread can post it there.
 */
package com.valsania.scannav;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a titled message with one OK button that only dismisses; run it on the UI thread because
 * it builds a dialog.
 */
final class ShowTextMessageRunnable implements Runnable
{
	final Activity	activity;

	/**
	 * String resource id for the title; the builder resolves it.
	 */
	final int		titleResId;

	/**
	 * Plain text shown as is, not a resource id.
	 */
	final String	messageText;

	ShowTextMessageRunnable(Activity activity, int titleResId, String message)
	{
		this.activity = activity;
		this.titleResId = titleResId;
		this.messageText = message;
	}

	@Override
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(this.titleResId);
		builder.setMessage(this.messageText);
		builder.setPositiveButton(R.string.ok_button, null);
		// The dialog is built and shown in one step and not kept, so nothing here can close it
		// later.
		builder.show();
	}
}
