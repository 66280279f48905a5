package com.valsania.scannav.widgets;

import android.content.DialogInterface;

class NoOpDialogButtonListener implements DialogInterface.OnClickListener {

    /**
     * The dialog argument is not used, and clicks are ignored.
     */
    NoOpDialogButtonListener(FileDialog dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
