/*
 * Handles taps and long presses on a RouteWPList's rows, using the list's adapter and the list's
 * own selectedPosition as a range anchor. In single-choice mode a tap toggles the adapter's
 * highlighted row and reports the item to the selection listener. In multiple-choice mode a long
 * press sets the anchor, and the next tap or long press gives the range the anchor's checked
 * state. A single-choice long press opens a dialog for graphics items.
 */
package com.valsania.scannav;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.valsania.scannav.graphics.MLGraphics;

class RouteWPItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	final RouteWPList	list;

	/**
	 * The menu item listener argument is accepted but not kept.
	 */
	RouteWPItemListener(RouteWPList list, PopupMenuItemListener menuItemListener)
	{
		this.list = list;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id)
	{
		// Tapping the selected row again clears it; the listener gets 2 for a checked row and 3
		// otherwise.
		if (!this.list.multipleChoice)
		{
			final WaypointAdapter adapter = list.adapter;
			if (adapter.selectedPosition == position)
				adapter.selectedPosition = -1;
			else
				adapter.selectedPosition = position;
			adapter.notifyDataSetChanged();
			if (this.list.selectionListener != null)
			{
				int flags = this.list.listView.isItemChecked(position) ? 2 : 3;
				Object object = this.list.adapter.visibleItems.get(position);
				this.list.selectionListener.onItemSelected(object, flags, list);
			}
		}
		else
		{
			// The anchor is the list's selectedPosition, which is separate from the adapter's
			// highlighted selectedPosition.
			if (list.selectedPosition != -1)
			{
				boolean checked = this.list.listView.isItemChecked(list.selectedPosition);
				list.setRangeChecked(list.selectedPosition, position, checked);
			}
		}
		// Every tap clears the anchor, so each new range must start from a long press.
		list.selectedPosition = -1;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id)
	{
		if (this.list.multipleChoice)
		{
			if (list.selectedPosition != -1)
			{
				boolean checked = this.list.listView.isItemChecked(list.selectedPosition);
				list.setRangeChecked(list.selectedPosition, position, checked);
			}
			// The pressed row becomes the anchor for the next range.
			list.selectedPosition = position;
			return true;
		}
		else
		{
			// Only non-null MLGraphics items can open a dialog; any other item, or a null dialog,
			// leaves the press unconsumed.
			Object item = this.list.adapter.visibleItems.get(position);
			if (item != null && MLGraphics.class.isInstance(item))
			{
				Dialog dialog = ((MLGraphics) item).createDialog(null, true);
				if (dialog != null)
				{
					dialog.show();
					return true;
				}
			}
		}
		return false;
	}

}
