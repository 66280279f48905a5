/*
 * Fills a list row with one track point: its time as the name, its position, and its course and
 * speed over ground. Unlike the other rows it accepts only TrackPoint, not any NavItem. When the
 * layout has a cogsog view, the comment view is hidden because the position view already shows the
 * position. Otherwise the comment view carries the position and shows only when details is set.
 * Views are found lazily and null-checked.
 */
package com.valsania.scannav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.TimeFormats;
import com.valsania.scannav.graphics.TrackPoint;
import com.valsania.scannav.widgets.CheckableFrameLayout;

public class LVRowTrackPoint extends CheckableFrameLayout implements ListRow {
	private Object item;
	private TextView nameView=null;
	private TextView commentView=null;
	private TextView positionView = null;
	private TextView cogsogView = null;

	public LVRowTrackPoint(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private void findViews() {
		nameView = (TextView)findViewById(R.id.name);
		commentView = (TextView)findViewById(R.id.comment);
		positionView = (TextView)findViewById(R.id.position);
		cogsogView = (TextView)findViewById(R.id.cogsog);
	}

	@Override
	public void showItemAfter(Object current, Object previous, boolean details) {
		// The previous item is not used.
		showItem(current, details);
	}

	@Override
	public void showItem(Object current, boolean details) {
		if (nameView==null)
			findViews();

        item = current;

		if(!TrackPoint.class.isInstance(item))
			return;

		TrackPoint ni = (TrackPoint) item;

		if (nameView != null) {
			// The point's time, rendered with TimeFormats' default format, takes the place of a
			// name.
			String name = TimeFormats.getDefaultFormat().format(ni.getTime());
			nameView.setText(name);
		}

        if (commentView != null) {
			// In this branch the comment text is not rewritten, so only its visibility changes.
			if (cogsogView != null)
				commentView.setVisibility(View.GONE);
			else {
				commentView.setVisibility(details ? View.VISIBLE : View.GONE);
				commentView.setText(String.format("Position: %s", GeoUtils.formatPoint(ni.toCoordinate())));
			}
        }

		if (null != cogsogView) {
			float bearing = ni.getBearing();
			float speed = ni.getSpeed();
			// Bearing 45.6 and speed 6.24 give "COG:046   SOG:6.2"; width 2 never pads SOG, since
			// a digit, point and decimal already take three characters.
			String pos = String.format("COG:%03.0f   SOG:%02.1f", bearing, speed);
			cogsogView.setText(pos);
		}

		if (null != positionView) {
			String pos = GeoUtils.formatPoint(ni.toCoordinate());
			positionView.setText(pos);
		}

	}

	protected void onAttachedToWindow() {
		findViews();
	}

}
