/*
 * Keyboard-dismiss hook that WaypointDialog installs through setOnShowListener. On show it gets
 * the dialog's context and focused view and asks the input method service to hide soft input for
 * that window.
 */
package com.valsania.scannav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard once the waypoint dialog is shown. It uses the stored dialog rather than
 * the callback argument.
 */
class WaypointKeyboardHideListener implements DialogInterface.OnShowListener
{
	final WaypointDialog dialog;
	WaypointKeyboardHideListener(WaypointDialog dialog)
	{
		this.dialog = dialog;
	}
	@Override
	public void onShow(DialogInterface dialog)
	{
	    // The onShow argument is ignored; the stored WaypointDialog is used as an AlertDialog.
	    AlertDialog d = this.dialog;
	    Context context = d.getContext();
	    View focus = d.getCurrentFocus();
	    // Hiding the keyboard needs a focused view, because its window token is the target.
	    if (context != null && focus != null)
	    {
			final InputMethodManager imm = (InputMethodManager)context.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The service lookup may return null, so the hide call is guarded.
			if (imm != null)
			{
			    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
	    }
	}
}
