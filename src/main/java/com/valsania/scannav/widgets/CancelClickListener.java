/*
 * Click handler that ends the FileDialog it was given by calling finish, leaving its result
 * untouched.
 */
package com.valsania.scannav.widgets;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final FileDialog dialog;

    CancelClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.finish();
    }
}
