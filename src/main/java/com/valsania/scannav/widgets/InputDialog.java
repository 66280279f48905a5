/*
 * Wraps a non-cancelable AlertDialog around a single EditText. OK hands the text to the
 * InputCallback through InputConfirmListener, while Cancel only closes the dialog. The constructor
 * builds everything, and show and setText then act on that dialog.
 */
package com.valsania.scannav.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.valsania.scannav.R;

/**
 * A wrapper around a standard dialog to get a string input.
 */
public class InputDialog {
    
    EditText input = null;
    InputCallback callback = null;
    Dialog dialog;

    public InputDialog(Context context, InputCallback cb, int title) {
        AlertDialog.Builder builder;
        
        input = new EditText(context);
        callback = cb;
                
        builder = new AlertDialog.Builder(context);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok_button, new InputConfirmListener(this));
        // A null listener gives Cancel no action beyond the dialog's own dismissal.
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setCancelable(false);
        
        // A title id of 0 means no title, so the dialog is left untitled.
        if(title != 0) {
              builder.setTitle(title);
        }
        
        dialog = builder.create();
    }
    
    public void show() {
        dialog.show();
    }

    public void setText(CharSequence cs) {
        input.setText(cs);
        // Selecting all the text means the user's first keystroke replaces it.
        input.selectAll();
    }
}
