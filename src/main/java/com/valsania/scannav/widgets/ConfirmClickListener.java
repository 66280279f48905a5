/*
 * Click handler that hands back a typed file name. When the name field is non-empty, it stores the
 * joined path and the current directory in the dialog's intent, sets RESULT_OK and finishes.
 */
package com.valsania.scannav.widgets;

import android.app.ListActivity;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final FileDialog dialog;

    ConfirmClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // An empty name does nothing, so the dialog stays open.
        if (this.dialog.fileNameEdit.getText().length() > 0) {
            // The path is currentPath, a slash, then the text, e.g. "/sdcard" and "a.txt" give
            // "/sdcard/a.txt".
            this.dialog.getIntent().putExtra("RESULT_PATH", this.dialog.currentPath + "/" + this.dialog.fileNameEdit.getText());

            this.dialog.getIntent().putExtra("RESULT_DIR", this.dialog.currentPath);

            this.dialog.setResult(ListActivity.RESULT_OK, this.dialog.getIntent());
            this.dialog.finish();
        }
    }
}
