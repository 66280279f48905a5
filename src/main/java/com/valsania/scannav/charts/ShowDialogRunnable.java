package com.valsania.scannav.charts;

import android.app.Activity;
import android.app.AlertDialog;

import com.valsania.scannav.R;

/**
 * Shows a dialog whose OK button only closes it. The fragment argument is not stored.
 */
class ShowDialogRunnable implements Runnable
{
    final Activity activity;
    final CharSequence message;
    final String title;
    
    ShowDialogRunnable(ChartsListFragment fragment,Activity activity, CharSequence message, String title)
    {
        this.activity = activity;
        this.message = message;
        this.title = title;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle(message);
        builder.setMessage(title);
        builder.setPositiveButton(R.string.ok_button, null);
        builder.show();        
    }
    
}
