/*
 * Dialog click listener whose onClick ignores every click, whatever the button or item index.
 */
package com.valsania.scannav.widgets;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Clicks are ignored.
     */
    NoOpDialogClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
