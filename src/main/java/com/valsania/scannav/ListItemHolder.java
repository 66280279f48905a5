package com.valsania.scannav;

import android.view.View;

class ListItemHolder
{
	final WaypointAdapter	adapter;

	private ListRow	row	= null;

	int							viewType = 0;

	/**
	 * The inflated row must implement ListRow, or the cast throws ClassCastException.
	 */
	ListItemHolder(final WaypointAdapter adapter1, final View layout, final int viewType)
	{
		this.adapter = adapter1;
		this.row = (ListRow) layout;
		this.viewType = viewType;
	}

	void bind(int position)
	{
		Object item = this.adapter.visibleItems.get(position);
		// Rows after the first also get the previous item; row 0 goes to showItem.
		if (position > 0)
		{
			Object previous = this.adapter.visibleItems.get(position - 1);
			this.row.showItemAfter(item, previous, position == this.adapter.selectedPosition);
		}
		else
		{
			this.row.showItem(item, position == this.adapter.selectedPosition);
		}
	}
}
