/*
 * Switches the owning FileDialog to its create panel on a click. It then empties the name field
 * and gives it focus, so a new name can be typed at once.
 */
package com.valsania.scannav.widgets;

import android.view.View;

/**
 * @category UI Event listeners
 *
 */
class NewClickListener implements View.OnClickListener {
    final FileDialog dialog;

    NewClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The create panel is shown first, then the name field is emptied and focused.
        FileDialog.showCreatePanel(this.dialog, v);
        this.dialog.fileNameEdit.setText("");
        this.dialog.fileNameEdit.requestFocus();
    }
}
