/*
 * Checkable ListView that shows a route's waypoints through the WaypointAdapter it installs.
 * Clicks and long clicks go to one RouteWPItemListener, which works together with the selection
 * fields here. collect reports which rows are checked.
 */
package com.valsania.scannav;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Waypoint (or track point) list of the route and track dialogs. It installs its own
 * WaypointAdapter, which the dialogs fill after inflating the layout.
 */
public class RouteWPList extends ListView implements ListCollector
{
	WaypointAdapter	adapter = null;

	/**
	 * Points at this list itself.
	 */
	ListView		listView = null;

	ItemSelectionListener		selectionListener = null;

	boolean			multipleChoice = false;

	/**
	 * Anchor row for range checking in multiple-choice mode; -1 when none.
	 */
	int				selectedPosition = -1;

	public RouteWPList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The adapter starts with no data.
		this.adapter = new WaypointAdapter(null, context);
		setAdapter(this.adapter);
		this.listView = this;
		// Starts in single choice; multiple choice is tracked in the multipleChoice field.
		setChoiceMode(CHOICE_MODE_SINGLE);
		// One listener serves both plain and long clicks.
		RouteWPItemListener l = new RouteWPItemListener(this, new PopupMenuItemListener());
		setOnItemClickListener(l);
		setOnItemLongClickListener(l);
	}

	/**
	 * Swaps the bounds if given in reverse order. Both ends are inclusive.
	 */
	void setRangeChecked(int rstart, int rend, boolean ch)
	{
		// For example, setRangeChecked(5, 2, true) checks rows 2, 3, 4 and 5.
		if (rstart > rend)
		{
			int temp = rstart;
			rstart = rend;
			rend = temp;
		}
		for (int i = rstart; i <= rend; i++)
		{
			setItemChecked(i, ch);
		}
	}

	@Override
	public int collect(Class objclass, ArrayList collection)
	{
		SparseBooleanArray checkeditems = getCheckedItemPositions();
		// The array is null when the list has no choice mode that tracks checks.
		if (checkeditems == null) return (0);
		int selection_size = 0;
		int itemscount = this.adapter.getCount();
		for (int i = 0; i < checkeditems.size(); i++)
		{
			int itindex = checkeditems.keyAt(i);
			// Skips positions past the adapter's end and entries stored as unchecked.
			if (itindex >= 0 && itindex < itemscount && checkeditems.valueAt(i))
			{
				Object myobj = this.adapter.getItem(itindex);
				if (objclass.isInstance(myobj))
					collection.add(myobj);
				// Every checked row is counted, even one whose item is not of objclass, so the
				// return can be larger than the number of items added.
				selection_size++;
			}
		}
		return (selection_size);
	}
}
