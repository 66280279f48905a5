/*
 * Handles taps and long presses on an ObjectsListFragment's list, reading and writing the
 * fragment's adapter selection, checked rows and lastPosition anchor. In single-choice mode a tap
 * toggles the highlighted row and reports the tapped graphics object to the selection listener. In
 * multiple-choice mode a long press sets the anchor, and a later tap or long press gives the whole
 * range the anchor's checked state. A single-choice long press opens the item's own dialog.
 */
package com.valsania.scannav;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.valsania.scannav.graphics.MLGraphics;

class ObjectsListItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	final ObjectsListFragment	fragment;

	ObjectsListItemListener(final ObjectsListFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id)
	{
		if (!this.fragment.multipleChoice)
		{
			final ObjectsListAdapter adapter = this.fragment.adapter;
			if (adapter.selectedIndex == position)
				adapter.selectedIndex = -1;
			else
				adapter.selectedIndex = position;
			adapter.notifyDataSetChanged();
			if (this.fragment.selectionListener != null)
			{
				// The flags are the fragment's click action mask with bit 0 set; for example, a
				// mask of 0x100 gives 0x101.
				int flags = this.fragment.clickActionMask | 1;

				MLGraphics selectedItem = (MLGraphics) this.fragment.adapter.visibleLayers.get(position);
				this.fragment.selectionListener.onItemSelected(selectedItem, flags, this.fragment);
			}
		}
		else
		{
			// The range from the anchor to the tapped row takes the anchor's checked state, not
			// the tapped row's.
			if (this.fragment.lastPosition != -1)
			{
				boolean checked = this.fragment.listView.isItemChecked(this.fragment.lastPosition);
				this.fragment.setRangeChecked(this.fragment.lastPosition, position, checked);
			}
			// Multiple-choice taps are reported only when the mask has bit 0x100 or 0x200 set.
			if (this.fragment.selectionListener != null && (this.fragment.clickActionMask & 0x300) != 0)
			{
				int flags = this.fragment.clickActionMask;
				// Adds 2 when the tapped row is checked and 3 otherwise; for example, mask 0x200
				// on a checked row gives 0x202.
				flags |= this.fragment.listView.isItemChecked(position) ? 2 : 3;
				MLGraphics selectedItem = (MLGraphics) this.fragment.adapter.visibleLayers.get(position);
				this.fragment.selectionListener.onItemSelected(selectedItem, flags, this.fragment);
			}
		}
		this.fragment.notifyListener();
		// Every tap clears the anchor, so each new range must start from a long press.
		this.fragment.lastPosition = -1;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id)
	{
		if (this.fragment.multipleChoice)
		{
			if (this.fragment.lastPosition != -1)
			{
				boolean checked = this.fragment.listView.isItemChecked(this.fragment.lastPosition);
				this.fragment.setRangeChecked(this.fragment.lastPosition, position, checked);
			}
			// The pressed row becomes the anchor for the next range, even after a range has just
			// been applied from the old anchor.
			this.fragment.lastPosition = position;
			this.fragment.notifyListener();
			return true;
		}
		else
		{
			// The press is consumed only when the visible layer is non-null and yields a dialog;
			// otherwise false lets the list handle it.
			this.fragment.notifyListener();
			MLGraphics graphics = (MLGraphics) this.fragment.adapter.visibleLayers.get(position);
			if (graphics != null)
			{
				Dialog dialog = graphics.createDialog(null, true);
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
