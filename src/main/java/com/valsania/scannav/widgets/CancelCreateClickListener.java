/*
 * Forwards a click to the owning FileDialog's showSelectPanel, passing the clicked view along
 * unchanged.
 */
package com.valsania.scannav.widgets;

import android.view.View;

/**
 * @category UI Event listeners
 *
 */
class CancelCreateClickListener implements View.OnClickListener {
    final FileDialog dialog;

    CancelCreateClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Delegates to showSelectPanel with the clicked view.
        this.dialog.showSelectPanel(v);
    }
}
