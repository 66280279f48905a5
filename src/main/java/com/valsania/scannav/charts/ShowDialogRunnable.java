/*
 * When run, shows an alert with the stored title and message and an OK button that only dismisses
 * it. The fragment passed to the constructor is not kept: only the activity, title and message are
 * stored. Running it builds a new dialog each time.
 */
package com.valsania.scannav.charts;

import android.app.Activity;
import android.app.AlertDialog;

import com.valsania.scannav.R;

class ShowDialogRunnable implements Runnable
{
    final Activity activity;
    final CharSequence title;
    final String message;
    
    ShowDialogRunnable(ChartsListFragment fragment,Activity activity, CharSequence title, String message)
    {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_button, null);
        builder.show();        
    }
    
}
