/*
 * Records a track as an ordered list of TrackPoint objects, fed live from Location fixes through
 * addLocation or one stored point at a time through addPoint. Three transient caches sit beside
 * the list: the drawn Path, the bounding RectF and the length in nautical miles. addLocation
 * extends them in place, while addPoint clears them so draw, getBoundsInto and getLength rebuild
 * them on demand. Points hold projected coordinates that writeXml converts back to degrees with
 * GeoUtils for a GPX-style trk element, and every addition marks the georef object dirty.
 */
package com.valsania.scannav.graphics;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.TrackDialog;
import com.valsania.scannav.geo.DisplayScale;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.LatLon;
import com.valsania.scannav.geo.TimeFormats;

import graphics.util.scale.MapScale;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * this class is a chain of track points describing a recorded track.
 */
public class MLTrack extends MLGraphics implements NavItem {

	private MLGeorefObject georef;

	/**
	 * Raw list of TrackPoint in recording order; findAt locks on it, and getPoints hands out this
	 * same list, so edits made through it do not reset the caches.
	 */
	ArrayList points;

	transient Path path;
	float width;
	int color;

	/**
	 * Cached union of all point positions; null means getBoundsInto must rebuild it.
	 */
	transient RectF bounds;
	/**
	 * Cached length in nautical miles; 0 also means not computed, so a track whose length really
	 * is 0 is summed again on each getLength call.
	 */
	transient double length;
	
	static Paint trackPaint;

	static void initPaint() {
		if (trackPaint == null) {
			trackPaint = new Paint();
			trackPaint.setStyle(Paint.Style.STROKE);
			trackPaint.setColor(Color.RED);
			trackPaint.setAntiAlias(true);
		}
	}
	public MLTrack() {
		this("NoName");
	}
	public MLTrack (String name) {
		initPaint();
		path = null;
		points = new ArrayList();
		bounds = null;
		width = 2;
		color = Color.RED;
		length = 0;
		initPaint();
		georef = new MLGeorefObject();
		georef.setName(name);
	}
	MLTrack(Parcel in) {
		super(in);
		initPaint();
		points = new ArrayList();
		length = 0;
		bounds = null;
		path = null;
		color = Color.RED;
		width = 2;
		// Reads back in the order writeToParcel writes; path, bounds and length are not parcelled
		// and start cleared, so they are rebuilt on first use.
		georef = (MLGeorefObject)in.readParcelable(MLGeorefObject.class.getClassLoader());
		in.readList(points, TrackPoint.class.getClassLoader());
		width = in.readFloat();
		color = in.readInt();
		initPaint();
	}

	/**
	 * Last point time minus first point time, in TrackPoint.time units, which addPoint treats as
	 * milliseconds; under two points gives 0.
	 */
	public long getDuration() {
		int size = points.size();
		if (size < 2) {
			return 0;
		} else {
			long t0 = ((TrackPoint)points.get(0)).time;
			long t1 = ((TrackPoint)points.get(size-1)).time;
			return t1 - t0;
		}
	}

	public int getPointCount() {
		return  points.size();
	}

	public ArrayList getPoints() {
		return  points;
	}


	public double getLength() {
		// Sums pair distances only when nothing is cached; the two LatLon objects are swapped each
		// step, so each point is converted once with no new allocation.
		if (length == 0) {
			length = 0;
			if (points.size() >= 2) {
				TrackPoint p0 = (TrackPoint) points.get(0);
				LatLon latlon0 = new LatLon();
				LatLon latlon1 = new LatLon();
				p0.fillCoordinate(latlon0);
				for (int i = 1; i < points.size(); i ++) {
					TrackPoint p1 = (TrackPoint)points.get(i);
					p1.fillCoordinate(latlon1);
					length += GeoUtils.distanceNauticalMiles(latlon0, latlon1);
					LatLon tmp = latlon0;
					latlon0 = latlon1;
					latlon1 = tmp;
				}
			}
		}
		return length;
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

		// The path is built only when there is at least one point, so an empty track keeps path
		// null and draws nothing.
		if (path == null && points.size() > 0) {
			path = new Path();
			TrackPoint pt = (TrackPoint)points.get(0);
			path.moveTo((float)pt.longitude, (float)pt.latitude);
			for (int j = 1; j < points.size(); j ++) {
				pt = (TrackPoint)points.get(j);
				path.lineTo((float)pt.longitude, (float)pt.latitude);
			}
		}
		if (path != null) {
			// Same stroke rule as routes: width times density over the canvas scale capped at 3,
			// with a wider half-transparent blue halo first when selected.
			float scale = MapScale.getScale(canvas.getMatrix());
			if (scale > 3) {
				scale = 3;
			}
			float den = (float) DisplayScale.getInstance().getDensity();
			if (isSelected() == true) {
				trackPaint.setStrokeWidth((width + 15) * den/scale);
				trackPaint.setColor(0x800000FF);
				canvas.drawPath(path, trackPaint);
			}
			trackPaint.setStrokeWidth(width/scale * den);
			trackPaint.setColor(color);
			canvas.drawPath(path, trackPaint);

		}
	}


	@Override
	public void writeXml(XmlSerializer serial) throws IOException {
		String str = null;
		// An empty track writes nothing, not even an empty trk element.
		if (points.size() <= 0) {
			return;
		}
		serial.startTag("", "trk");
	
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
		serial.text(String.format("%08x", color));
		serial.endTag("", "color");
		serial.startTag("", "bwidth");
		serial.text(String.format("%d", (int)width));
		serial.endTag("", "bwidth");
		serial.endTag("", "ScanNavExt");
		serial.endTag("", "extensions");

		serial.startTag("", "trkseg");
		for (int i = 0; i < points.size(); i++) {
			TrackPoint pt = (TrackPoint) points.get(i);
			serial.startTag("", "trkpt");
			// Stored coordinates are projected, so they are turned back into degrees here, and
			// each trkpt carries its time in the ISO format from TimeFormats.
			serial.attribute("", "lat", Double.toString(GeoUtils.mercatorYToLat(pt.latitude)));
			serial.attribute("", "lon", Double.toString(GeoUtils.metersToDegrees(pt.longitude)));
			serial.startTag("", "time");
			serial.text(TimeFormats.getIsoFormat().format(Long.valueOf(pt.time)));
			serial.endTag("", "time");
			serial.endTag("", "trkpt");
		}		
		serial.endTag("", "trkseg");
	
		serial.endTag("", "trk");
	}

	@Override
	public RectF getBounds() {
		RectF bounds = new RectF();
		getBoundsInto(bounds, null);
		return bounds;
	}


	@Override
	public boolean getBoundsInto(RectF boundsarg, RectF buffer) {
		// The cache is built once, seeded by the first point and unioned with the rest; an empty
		// list caches an empty RectF. boundsarg gets a copy, buffer is unused and the result is
		// always true.
		if(bounds == null) {
			bounds = new RectF();
			for (int i = 0; i < points.size(); i++) {
				TrackPoint wpt = (TrackPoint) points.get(i);		
				if (i == 0) {
					bounds.set((float)wpt.longitude, (float)wpt.latitude, (float)wpt.longitude, (float)wpt.latitude);
				} else {
					bounds.union((float)wpt.longitude, (float)wpt.latitude);
				}
			}
		}
		boundsarg.set(bounds);
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.lv_row_tracks;
	}

	@Override
	public Dialog createDialog(RectF tapRect, boolean editable) {
		ScanNavActivity main = (ScanNavActivity) ScanNavActivity.getMainActivity();
		if (main == null) {
			return null;
		}
		return new TrackDialog(main, this, editable);
	}

	@Override
	public Object findAt(RectF location, Class clazz) {
		if (!super.intersects(location)) {
			return null;
		}
		// Only a class this track is an instance of can match, and the result is this track for
		// the first segment meeting location; single track points are never returned.
		boolean seg = clazz.isInstance(this);
		if (seg  == false) {
			return null;
		}
		synchronized (points) {
			for (int i = 0; i < points.size() - 1;  i++) {
				TrackPoint p1 = (TrackPoint)points.get(i);
				TrackPoint p2 = (TrackPoint)points.get(i+1);
				if (new Segment((float)p1.longitude, (float)p1.latitude, (float)p2.longitude, (float)p2.latitude).intersects(location) == true) {
					return this;
				}
			}
		}
		return null;
	}

	public static final Parcelable.Creator CREATOR = new MLTrackCreator();

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(georef, flags);
		out.writeList(points);
		out.writeFloat(width);
		out.writeInt(color);
	}
	
	/**
	 * Appends a live fix and keeps the caches current instead of clearing them, so recording does
	 * not force a full rebuild for every fix.
	 */
	public void addLocation(Location loc) {
		TrackPoint p1 = new TrackPoint(loc);
		points.add(p1);
		// The path is extended in place rather than invalidated; it is started at the first fix,
		// and a null path of earlier points is left for draw to build from all of them.
		if (points.size() == 1) {
			path = new Path();
			path.moveTo((float)p1.longitude, (float)p1.latitude);
		} else if (path != null) {
			path.lineTo((float)p1.longitude, (float)p1.latitude);			
		}
		// A cached bounds with only one point now present can only have come from an empty list,
		// so it is dropped; otherwise the new position is unioned in.
		if (bounds != null) {
			if (points.size() > 1) {
				bounds.union((float)p1.longitude, (float)p1.latitude);
			} else {
				bounds= null;
			}
		}
		// Length is extended only when already cached, and a 0 stays 0 for getLength to sum later.
		// The previous point is converted back to degrees, while the new one comes from the
		// Location already in degrees.
		if (length != 0 && points.size() > 1) {
			TrackPoint p0 = (TrackPoint)points.get(points.size()-2);
			double lat0 = GeoUtils.mercatorYToLat(p0.latitude);
			double lon0 = GeoUtils.metersToDegrees(p0.longitude);
			double lat1 = loc.getLatitude();
			double lon1 = loc.getLongitude();
			double latr0 = Math.toRadians(lat0);
			double latr1 = Math.toRadians(lat1);
			double dlonr = Math.toRadians(lon0-lon1);
			// The factor below is 10800/π, the arc minutes in a radian, so the central angle in
			// radians becomes nautical miles at one per arc minute.
			double dst = 0;
			// great-circle distance in nautical miles
			dst = 3437.746770784939 *
					Math.acos(Math.sin(latr0) * Math.sin(latr1) + Math.cos(latr0) * Math.cos(latr1) * Math.cos(dlonr));

			// acos of a value rounded just past 1 for near-identical fixes gives NaN; such a step
			// is logged and left out of length.
			if (Double.isNaN(dst)) {
				Log.e("GCMilesDistanceLL", "Warning: Not a number!!");
			} else {
				length +=dst;
			}
		}
		georef.markDirty();
	}

	public void addPoint(TrackPoint p1) {
		
		points.add(p1);
		// All caches are cleared, since this path does not extend them, and a missing speed or
		// bearing is filled from the previous point.
		bounds = null;
		path = null;
		length = 0;
		if (points.size() > 1 && (Float.isNaN(p1.speed) || Float.isNaN(p1.bearing))) {
			TrackPoint p0 = (TrackPoint)points.get(points.size()-2);
			// ll0 is the new point and ll1 the previous one, so the bearing below runs from the
			// previous point to the new one.
			LatLon ll0 = p1.toCoordinate();
			LatLon ll1 = p0.toCoordinate();
			if (Float.isNaN(p1.speed)) {
				double len = GeoUtils.distanceNauticalMiles(ll1, ll0);
				// The time gap is truncated to whole seconds and speed comes out in nautical miles
				// per hour: 0.5 nm over 60000 ms gives 0.5/60*3600 = 30. A gap under one second
				// leaves speed NaN.
				long tdelta = (p1.time - p0.time)/1000;
				if (tdelta > 0) {
					p1.speed = (float) (len/tdelta*3600);
				} else {
					Log.d("GPS", "ignored ground speed for null time\n");
				}
			}
			if (Float.isNaN(p1.bearing)) {
				p1.bearing = (float) GeoUtils.bearing(ll1, ll0);
			}

		}
		georef.markDirty();


	}
}
