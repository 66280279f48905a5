/*
 * Holds an ordered list of MLWaypoint objects as a route, and links each waypoint back to it
 * through addRoute so a waypoint knows the routes that use it. A cached Path built from the
 * waypoint coordinates is drawn with one shared static Paint. Each edit either extends that path
 * in place or nulls it so draw rebuilds it, and marks the georef object dirty. Hit tests first
 * apply the inherited coarse intersects check, then walk consecutive waypoint pairs as Segment
 * objects. Name, comment and class live in the georef object, and the route is written as
 * GPX-style rte XML or flattened to a Parcel.
 */
package com.valsania.scannav.graphics;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.valsania.scannav.R;
import com.valsania.scannav.RouteDialog;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.geo.DisplayScale;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.LatLon;

import graphics.util.scale.MapScale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlSerializer;

/**
 * this class is a linked chain of waypoints describing a route.
 */
public class MLRoute extends MLGraphics implements NavItem {

	private MLGeorefObject georef;

	/**
	 * Raw list of MLWaypoint in route order; the hit-test methods lock on it, and getWaypoints
	 * hands out this same list.
	 */
	ArrayList waypoints;

	/**
	 * Lazy cache of the drawn polyline; null means draw must rebuild it from all waypoints, and it
	 * is never written to the Parcel.
	 */
	transient Path path;
	float width;
	int color;

	/**
	 * Shared by every route, so draw sets stroke width and color again before each drawPath.
	 */
	static Paint routePaint;

	static void initPaint() {
		if (routePaint== null) {
			routePaint = new Paint();
			routePaint.setStyle(Paint.Style.STROKE);
			routePaint.setColor(Color.BLUE);
			routePaint.setAntiAlias(true);
		}
	}
	public MLRoute() {
		this("NoName");
	}
	public MLRoute (String name) {
		initPaint();
		path = null;
		waypoints = new ArrayList();
		width = 2;
		color = Color.BLUE;
		initPaint();
		georef = new MLGeorefObject();
		georef.setName(name);
	}
	MLRoute(Parcel in) {
		super(in);
		initPaint();
		waypoints = new ArrayList();
		georef = (MLGeorefObject)in.readParcelable(MLGeorefObject.class.getClassLoader());
		// Reads back in the same order writeToParcel writes: superclass data, georef, waypoints,
		// width, color.
		in.readTypedList(waypoints, MLWaypoint.CREATOR);
		width = in.readFloat();
		color = in.readInt();
		// The waypoint-to-route links are not carried in the Parcel, so each restored waypoint is
		// linked back to this route here.
		for (int i = 0; i < waypoints.size(); i ++) {
			MLWaypoint wpt = (MLWaypoint)waypoints.get(i);
			wpt.addRoute(this);
		}
	}

	public void addWaypoint(MLWaypoint pt) {

		waypoints.add(pt);
		pt.addRoute(this);
		if (path != null) {
			// the cached path may still be empty: start it at the first point
			if (waypoints.size() == 1) {
				path.moveTo((float) pt.longitude, (float) pt.latitude);
			} else {
				path.lineTo((float) pt.longitude, (float) pt.latitude);
			}
		}
		georef.markDirty();
	}

	public int getWaypointCount() {
		return  waypoints.size();
	}

	public ArrayList getWaypoints() {
		return  waypoints;
	}

	/**
	 * Returns the index i of the first segment from waypoint i to i+1 that meets location, or -1;
	 * a hit between the third and fourth waypoints gives 2. Fewer than two waypoints means no
	 * segments and -1.
	 */
	public int findSegment(RectF location) {
		if (!super.intersects(location)) {
			return -1;
		}
		synchronized (waypoints) {
			Segment seg = new Segment();
			for (int i = 0; i < waypoints.size() - 1;  i++) {
				MLWaypoint p1 = (MLWaypoint)waypoints.get(i);
				MLWaypoint p2 = (MLWaypoint)waypoints.get(i+1);
				seg.setEndpoints((float)p1.longitude, (float)p1.latitude, (float)p2.longitude, (float)p2.latitude);
				if (seg.intersects(location) == true) {
					return i;
				}
			}

		}
		return -1;
	}

	/**
	 * Sums the distance of each consecutive pair in nautical miles and recomputes it on every
	 * call; zero or one waypoint gives 0.
	 */
	public double getLength() {
		double length = 0;
		int size = waypoints.size();

		if (size > 0) {
			LatLon pt0 = ((MLWaypoint) waypoints.get(0)).toCoordinates();
			for (int i = 1; i < size; i ++) {
				LatLon pt1 = ((MLWaypoint)waypoints.get(i)).toCoordinates();
				length += GeoUtils.distanceNauticalMiles(pt0, pt1);
				pt0 = pt1;
			}
		}
		return length;
	}

	public void insertWaypoint(MLWaypoint pt, int index) {

		// An index at or past the end appends through addWaypoint, which can extend the cached
		// path; a middle insert changes the point order, so the path is dropped instead.
		if (index >= waypoints.size()) {
			addWaypoint(pt);
		} else {
			waypoints.add(index, pt);
			pt.addRoute(this);
			path = null;
			georef.markDirty();
		}
	}
	
	public void removeWaypoint(MLWaypoint pt) {
		// Only a waypoint that was in the list is unlinked and forces a path rebuild, while the
		// dirty mark is set either way.
		if (waypoints.remove(pt) == true) {
			HashSet routes = pt.routes;
			if (routes != null) {
				routes.remove(this);
			}
			path = null;
		}
		georef.markDirty();
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float newWidth) {
		if (width != newWidth) {
			georef.markDirty();
		}
		width = newWidth;
	}


	/**
	 * This value is what getClassName returns and writeXml emits as class.
	 */
	public void setClassName(String value) {
		georef.setNotes(value);
		
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int newColor) {
		if (color != newColor) {
			georef.markDirty();
		}
		color = newColor;
	}

	public void setComment(String comment) {
		georef.setLabel(comment);	
	}
	public void setName(String name) {
		georef.setName(name);	
	}


	@Override
	public String getComment() {
		return georef.label;
	}


	@Override
	public String getName() {
		return georef.name;
	}



	@Override
	public String getClassName() {
		return georef.notes;
	}
	
	@Override
	public void draw(Canvas canvas) {

		// Longitude is used as x and latitude as y: move to the first waypoint, then a line to
		// each next one.
		if (path == null) {
			path = new Path();
			MLWaypoint pt1;
			for (int j = 0; j < waypoints.size(); j ++) {
				pt1 = (MLWaypoint)waypoints.get(j);
				if (j == 0) {
					path.moveTo((float)pt1.longitude, (float)pt1.latitude);
				} else {
					path.lineTo((float)pt1.longitude, (float)pt1.latitude);
				}
			}
		}
		if (path != null) {
			// The stroke width is divided by the scale read from the canvas matrix, which offsets
			// the matrix enlarging the stroke; capped at 3, lines thicken past that zoom. Width 2
			// at density 2 gives 4 at scale 1, and about 1.33 when scale 6 is capped to 3.
			float scale = MapScale.getScale(canvas.getMatrix());
			if (scale > 3) {
				scale = 3;
			}
			float den = (float) DisplayScale.getInstance().getDensity();
			// A selected route is first stroked 15 units wider in half-transparent blue, so the
			// normal line drawn next sits on a halo.
			if (isSelected() == true) {
				routePaint.setStrokeWidth((width + 15) * den/scale);
				routePaint.setColor(0x800000FF);
				canvas.drawPath(path, routePaint);
			}
			routePaint.setStrokeWidth(width/scale * den);
			routePaint.setColor(color);
			canvas.drawPath(path, routePaint);

		}
		MLWaypoint wpt1;
		// Waypoints are drawn after the line so their markers stay on top of it.
		for(int k =0; k < waypoints.size(); k++) {
			wpt1 = (MLWaypoint) waypoints.get(k);
			wpt1.draw(canvas);
		}

	}


	@Override
	public void writeXml(XmlSerializer serial) throws IOException {
		String str = null;
		// Writes name and cmt only when set, then a ScanNavExt extension, then one rtept per
		// waypoint in route order.
		serial.startTag("", "rte");

		str = georef.name;
		if (str != null) {
			serial.startTag("", "name");
			serial.text(str);
			serial.endTag("", "name");
		}

		str = georef.label;
		if (str != null) {
			serial.startTag("", "cmt");
			serial.text(str);
			serial.endTag("", "cmt");
		}
		serial.startTag("", "extensions");

		serial.startTag("", "ScanNavExt");
		// visible is written only when the route is disabled, so a missing element stands for
		// visible.
		boolean visible = isEnabled();
		if (visible == false) {
			serial.startTag("", "visible");
			serial.text(Boolean.toString(visible));
			serial.endTag("", "visible");
		}
		str = georef.notes;
		if (str != null && str.length() != 0) {
			serial.startTag("", "class");
			serial.text(str);
			serial.endTag("", "class");
		}
		serial.startTag("", "color");
		// Color goes out as eight hex digits of the ARGB int, so Color.BLUE gives ff0000ff; the
		// width is truncated, so 2.7 gives 2.
		serial.text(String.format("%08x", color));
		serial.endTag("", "color");
		serial.startTag("", "bwidth");
		serial.text(String.format("%d", (int)width));
		serial.endTag("", "bwidth");
		serial.endTag("", "ScanNavExt");
		serial.endTag("", "extensions");
		
		for (int i = 0; i < waypoints.size(); i++) {
			MLWaypoint wpt = (MLWaypoint) waypoints.get(i);
			wpt.writeElement(serial, "rtept");
		}

		serial.endTag("", "rte");
		
	}

	@Override
	public RectF getBounds() {
		RectF bounds = new RectF();
		getBoundsInto(bounds, null);
		return bounds;
	}


	@Override
	public boolean getBoundsInto(RectF bounds, RectF buffer) {
		// An empty route leaves bounds empty. The buffer argument is unused and the result is
		// always true.
		bounds.setEmpty();
		// Each waypoint's bounds are gathered in ptbnds; the first seeds bounds and the rest are
		// unioned in.
		RectF ptbnds = new RectF();
		MLWaypoint wpt;
		for (int i = 0; i < waypoints.size(); i++) {
			wpt = (MLWaypoint) waypoints.get(i);
			wpt.getBoundsInto(ptbnds, null);			
			if (i == 0) {
				bounds.set(ptbnds);
			} else {
				bounds.union(ptbnds);
			}
		}
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.lv_row_routes;
	}

	@Override
	public Dialog createDialog(RectF tapRect, boolean editable) {
		ScanNavActivity main = (ScanNavActivity) ScanNavActivity.getMainActivity();
		if (main == null) {
			return null;
		}
		return new RouteDialog(main, this, editable);
	}

	@Override
	public Object findAt(RectF location, Class clazz) {
		if (!super.intersects(location)) {
			return null;
		}
		// seg asks for this route on a segment hit, pt for the waypoint hit; any other class
		// returns null before the loop.
		boolean seg = clazz.isInstance(this);
		boolean pt = clazz == MLWaypoint.class;
		if (seg  == false && pt == false) {
			return null;
		}
		synchronized (waypoints) {
			Segment segment = new Segment();
			for (int i = 0; i < waypoints.size() - 1;  i++) {
				MLWaypoint p1 = (MLWaypoint)waypoints.get(i);
				MLWaypoint p2 = (MLWaypoint)waypoints.get(i+1);
				if (seg == true) {
					segment.setEndpoints((float)p1.longitude, (float)p1.latitude, (float)p2.longitude, (float)p2.latitude);
				}
				// Without the segment test every pair is probed; p1 is asked before p2, so the
				// earlier waypoint wins and interior waypoints can be asked twice.
				if (seg == false || segment.intersects(location) == true) {
					if (pt == true) {
						Object result = p1.findAt(location, clazz);
						if (result == null) {
							result = p2.findAt(location, clazz);
						}
						if (result != null) {
							return result;
						}
					}
					if (seg == true) {
						return this;
					}
				}
			}
		}
		return null;
	}
	@Override
	public boolean intersects(RectF location) {
		if (!super.intersects(location)) {
			return false;
		}
		synchronized (waypoints) {
			Segment seg = new Segment();
			for (int i = 0; i < waypoints.size() - 1;  i++) {
				MLWaypoint p1 = (MLWaypoint)waypoints.get(i);
				MLWaypoint p2 = (MLWaypoint)waypoints.get(i+1);
				seg.setEndpoints((float)p1.longitude, (float)p1.latitude, (float)p2.longitude, (float)p2.latitude);
				if (seg.intersects(location) == true) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Makes the next draw rebuild the path from the current waypoint coordinates.
	 */
	public void clearPath() {
		path = null;
	}
	public static final Parcelable.Creator CREATOR = new MLRouteCreator();

	@Override
	public void writeToParcel(Parcel out, int flags) {

		super.writeToParcel(out, flags);
		out.writeParcelable(georef, flags);
		out.writeTypedList(waypoints);
		out.writeFloat(width);
		out.writeInt(color);
	}
}
