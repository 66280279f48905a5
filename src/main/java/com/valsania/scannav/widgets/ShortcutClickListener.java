/*
 * Routes item clicks from a list to the owning FileDialog's onShortcutClick. The dialog alone
 * decides what the tapped position does.
 */
package com.valsania.scannav.widgets;

import android.view.View;
import android.widget.AdapterView;

/**
 * @category UI Event listeners
 *
 */
class ShortcutClickListener implements AdapterView.OnItemClickListener {
    final FileDialog dialog;

    ShortcutClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // Forwards parent, view and position; the row id is not passed on.
        this.dialog.onShortcutClick(parent, view, pos);
    }
}
