/*
 * A popup menu item listener that handles no item: it always returns false.
 */
package com.valsania.scannav;

import android.view.MenuItem;
import android.widget.PopupMenu;

class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener
{

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		return false;
	}

}
