/*
 * A list adapter over route waypoints or track points. setRoute copies a route's waypoints into a
 * fresh list that serves as both allItems and visibleItems, and every row is drawn from
 * visibleItems. getView inflates the layout each LayoutItem names and reuses a recycled row only
 * when its ListItemHolder was built for that same layout. The holder then binds the row, marking
 * it selected when it matches selectedPosition.
 */
package com.valsania.scannav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valsania.scannav.graphics.LayoutItem;
import com.valsania.scannav.graphics.MLRoute;

import java.util.ArrayList;

public class WaypointAdapter extends BaseAdapter
{
	/**
	 * The full item list; TrackDialog also assigns it directly.
	 */
	ArrayList allItems = null;

	ArrayList visibleItems = null;

	/**
	 * The row index that ListItemHolder draws as selected; -1 means none.
	 */
	int		  selectedPosition = -1;

	Context   context = null;

	public WaypointAdapter(MLRoute mlRoute, Context context)
	{
		this.context = context;
		this.setRoute(mlRoute);
		this.visibleItems = this.allItems;
	}

	public void setRoute(MLRoute route)
	{
		// A null route or a null waypoint list yields an empty list, never null, so getCount then
		// returns 0.
		ArrayList waypoints = route != null ? route.getWaypoints() : null;
		ArrayList list = new ArrayList();
		if (waypoints != null)
		{
			for (Object waypoint : waypoints)
			{
				list.add(waypoint);
			}
		}
		this.allItems = list;
		this.visibleItems = this.allItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return this.visibleItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.visibleItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are simply positions, so an item's id changes when items shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View layout = null;
		ListItemHolder holder = null;
		Object object = this.visibleItems.get(position);
		// A null item, or one that is not a LayoutItem, gets no row: layout stays null and null is
		// returned.
		if (object != null && LayoutItem.class.isInstance(object))
		{
			int layoutId = ((LayoutItem) object).getLayoutId();
			if (convertView != null)
			{
				holder = (ListItemHolder) convertView.getTag();
				// The holder's viewType holds the layout id it was inflated with, so a recycled
				// view built for another layout is dropped and a fresh one is inflated.
				if (holder == null || layoutId != holder.viewType)
					holder = null;
				else
					layout = convertView;
			}
			if (holder == null)
			{
				layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent, false);
				holder = new ListItemHolder(this, layout, layoutId);
				layout.setTag(holder);
			}
			// Binding runs for both reused and newly inflated rows, so recycled rows always show
			// the current item and selection.
			holder.bind(position);
		}
		return layout;
	}
}
