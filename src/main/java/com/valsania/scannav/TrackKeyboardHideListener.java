/*
 * On-show hook for the track dialog: it takes the dialog kept at construction, finds its context
 * and focused view, and asks the input method manager to hide the keyboard for that view's window.
 */
package com.valsania.scannav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard when the track dialog opens, but only if a view has focus;
 * HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED open.
 */
class TrackKeyboardHideListener implements DialogInterface.OnShowListener
{
	final TrackDialog	dialog;

	TrackKeyboardHideListener(TrackDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		// The onShow argument is ignored in favour of the stored TrackDialog, which this
		// assignment shows to be an AlertDialog.
		AlertDialog alertDialog = this.dialog;
		Context context = alertDialog.getContext();
		View currentFocus = alertDialog.getCurrentFocus();
		if (context != null && currentFocus != null)
		{
			// getSystemService may return null, hence the check below.
			InputMethodManager service = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (service != null)
				service.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
