/*
 * On-show hook for the route dialog that dismisses the soft keyboard. It works on the dialog given
 * at construction, not on the DialogInterface passed to onShow, and asks the input method service
 * to hide input for the focused view's window.
 */
package com.valsania.scannav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class RouteKeyboardHideListener implements DialogInterface.OnShowListener
{
  final RouteDialog dialog;
	RouteKeyboardHideListener(RouteDialog dialog)
	{
		this.dialog=dialog;
	}
  
	/**
	 * Hides the soft keyboard once the route dialog shows, if some view has focus. HIDE_NOT_ALWAYS
	 * leaves it open if it was forced open.
	 */
	@Override
  public void onShow(DialogInterface dlg)
  {
    // The assignment compiles only because RouteDialog is an AlertDialog.
    AlertDialog ad = dialog;
    Context ctx = ad.getContext();
    View v = ad.getCurrentFocus();

    if( ctx != null && v != null )
    {
      InputMethodManager imm = (InputMethodManager)ctx.getSystemService(
        Context.INPUT_METHOD_SERVICE);

      if( imm != null )
        imm.hideSoftInputFromWindow(
          v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }
}
