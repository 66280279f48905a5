/*
 * Builds and shows a plain alert with a title, a message and an OK button that only closes it; it
 * must run on the activity's UI thread.
 */
package com.valsania.scannav;

import android.app.Activity;
import android.app.AlertDialog;

final class ShowAlertRunnable implements Runnable
{
  final Activity activity;
  final CharSequence title;
  final String message;

  ShowAlertRunnable(Activity activity, CharSequence title, String message)
  {
    this.activity = activity;
    this.title = title;
    this.message = message;
  }

  public void run()
  {
    AlertDialog.Builder dlgt = new AlertDialog.Builder(activity);

    dlgt.setTitle(title);
    dlgt.setMessage(message);
    dlgt.setPositiveButton(R.string.ok_button, null);
    dlgt.show();
  }
}
