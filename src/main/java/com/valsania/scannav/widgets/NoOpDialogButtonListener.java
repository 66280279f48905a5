/*
 * Dialog click listener with an empty onClick, so a button using it gets only the dialog's default
 * handling.
 */
package com.valsania.scannav.widgets;

import android.content.DialogInterface;

class NoOpDialogButtonListener implements DialogInterface.OnClickListener {

    /**
     * Clicks are ignored.
     */
    NoOpDialogButtonListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
