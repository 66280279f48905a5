/*
 * Click handler that returns the FileDialog's selected file: it puts the file's path and the
 * current directory into the intent, sets RESULT_OK and finishes.
 */
package com.valsania.scannav.widgets;

import android.app.ListActivity;
import android.view.View;

class FileSelectClickListener implements View.OnClickListener {
    final FileDialog dialog;

    FileSelectClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // With nothing selected the click is ignored and the dialog stays open.
        if (this.dialog.selectedFile != null) {
            this.dialog.getIntent().putExtra("RESULT_PATH", this.dialog.selectedFile.getPath());
            this.dialog.getIntent().putExtra("RESULT_DIR", this.dialog.currentPath);
            this.dialog.setResult(ListActivity.RESULT_OK, this.dialog.getIntent());
            this.dialog.finish();
        }
    }
}
