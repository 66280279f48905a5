/*
 * Positive-button handler for an InputDialog that passes the EditText's current text to the
 * dialog's callback.
 */
package com.valsania.scannav.widgets;

import android.content.DialogInterface;

class InputConfirmListener implements DialogInterface.OnClickListener {
    final InputDialog dialog;

    InputConfirmListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a callback the text is dropped; the boolean validate returns is ignored here.
        if(this.dialog.callback != null)
            this.dialog.callback.validate(this.dialog.input.getText().toString());
    }
}
