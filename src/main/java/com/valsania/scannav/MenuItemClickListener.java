/*
 * Routes popup menu clicks to the activity's options-menu handler, so popup items and options
 * items share one code path and one result.
 */
package com.valsania.scannav;

import android.view.MenuItem;
import android.widget.PopupMenu;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
  final ScanNavActivity activity;

  MenuItemClickListener(ScanNavActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    return activity.onOptionsItemSelected(item);
  }
}
