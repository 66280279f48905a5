/*
 * Fills a list row with a waypoint and, when a start waypoint is given, the leg from it: distance
 * in nautical miles, initial bearing and the waypoint's position. Without a start, or for a
 * non-waypoint item, showItemAfter falls back to showItem, which also shows a track's point count.
 * Views are found on first use and on each attach to a window, and each is null-checked.
 */
package com.valsania.scannav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.LatLon;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.MLWaypoint;
import com.valsania.scannav.graphics.NavItem;
import com.valsania.scannav.widgets.CheckableFrameLayout;

public class LVRowWaypoint extends CheckableFrameLayout implements ListRow {
	private Object item;
	private TextView nameView=null;
	private TextView commentView=null;
	private TextView positionView = null;
	/**
	 * Set only by showItemAfter and cleared by showItem, so it holds a start only while a leg is
	 * shown.
	 */
	private MLWaypoint startWaypoint = null;

	public LVRowWaypoint(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private void findViews() {
		nameView = (TextView)findViewById(R.id.name);
		commentView = (TextView)findViewById(R.id.comment);
		positionView = (TextView)findViewById(R.id.position);
	}

	@Override
	public void showItemAfter(Object current, Object start, boolean details) {
		if (nameView==null)
			findViews();

        item = current;

		// Falling back to showItem also clears startWaypoint, so a stale start is never reused.
		if(start==null || !MLWaypoint.class.isInstance(current)) {
			showItem(current, details);
			return;
		}

		MLWaypoint currentWaypoint=(MLWaypoint)current;
		// start must be null or an MLWaypoint here; any other type throws ClassCastException.
		startWaypoint = (MLWaypoint) start;


		if (nameView != null)
			nameView.setText(currentWaypoint.getName());

		if (commentView != null) {
			commentView.setText(currentWaypoint.getComment());
			commentView.setVisibility(details ? View.VISIBLE : View.GONE);
		}
		String pos;
		if (null != positionView) {
			if (startWaypoint == null)
				pos = GeoUtils.formatPoint(currentWaypoint.toCoordinates());
			else {
				LatLon s=startWaypoint.toCoordinates();
				LatLon d=currentWaypoint.toCoordinates();
				double dist=GeoUtils.distanceNauticalMiles(s, d);
				// initial great-circle bearing from s to d, normalised to [0, 360)
				double lat1=Math.toRadians(s.lat);
				double lat2=Math.toRadians(d.lat);
				// The longitude difference is start minus destination and the atan2 result is
				// negated, which together give the forward bearing. From 0,0 to 0N 1E, y is -sin
				// 1° and x is 0, so atan2 gives -π/2, negated to π/2, or 90°. Due south, atan2(0,
				// negative) is π, negated to -π, then wrapped to 180°.
				double dLon=Math.toRadians(s.lon)-Math.toRadians(d.lon);
				double rad=-Math.atan2(Math.sin(dLon)*Math.cos(lat2),
						Math.sin(lat2)*Math.cos(lat1) - Math.cos(dLon)*(Math.sin(lat1)*Math.cos(lat2)));
				// Adding 0.0 turns the -0 of a leg due north into 0, shown as 000 and not -00.
				double brng=Math.toDegrees(rad < 0.0 ? rad + 2*Math.PI : rad) + 0.0;
				// Distance 3.456 and bearing 90 give " 3.46NM | 090° |  " followed by the
				// formatted position; the space flag puts a space before a positive distance.
				pos = String.format("% 2.02fNM | %03.0f° |  %s",dist,brng, GeoUtils.formatPoint(currentWaypoint.toCoordinates()));
			}
			positionView.setText(pos);
		}
	}

	@Override
	public void showItem(Object current, boolean details) {
		if (nameView==null)
			findViews();

        item = current;
		// Clears the start so this row no longer keeps a start waypoint from showItemAfter.
		startWaypoint = null;

		if(!NavItem.class.isInstance(item))
			return;

		NavItem ni = (NavItem) item;
        if (nameView != null) {
            nameView.setText(ni.getName());
        }
        if (commentView != null) {
            commentView.setText(ni.getComment());
            commentView.setVisibility(details ? View.VISIBLE : View.GONE);
        }

		if (null != positionView) {
			String pos;
			if(MLWaypoint.class.isInstance(item)) {
				MLWaypoint w=(MLWaypoint)item;
				pos = GeoUtils.formatPoint(w.toCoordinates());
			}
			else if(MLTrack.class.isInstance(item)) {
				// Tracks show a bare point count taken from getPoints().size().
				int wpts = ((MLTrack) item).getPoints().size();
				pos = String.format("%d points", wpts);
			}
			else {
				pos = "No info";
			}
			positionView.setText(pos);
		}

	}

	protected void onAttachedToWindow() {
		findViews();
	}

}
