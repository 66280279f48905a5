/*
 * Map waypoint stored in projected coordinates: longitude as meters and latitude as Mercator Y.
 * GeoUtils converts to and from degrees in the constructor, setPosition, toCoordinates and the XML
 * output. Name, comment and class live in a nested MLGeorefObject, and the setters mark it dirty
 * when a value changes. draw loads the icon lazily through the IconRegistry singleton and paints
 * it at a fixed screen size after undoing the map transform, shrinking or hiding it against
 * minScale. Parceling keeps the fields in a fixed order; the icon and the route set are not
 * carried over.
 */
package com.valsania.scannav.graphics;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.WaypointDialog;
import com.valsania.scannav.geo.DisplayScale;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.LatLon;

import java.io.IOException;
import java.util.HashSet;

import org.xmlpull.v1.XmlSerializer;

public class MLWaypoint extends MLGraphics implements NavItem {
	/**
	 * Android uses this to rebuild waypoints from a parcel through the package-private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new MLWaypointCreator();

	protected Drawable icon;
	protected String symbol;
	/**
	 * Routes linked by addRoute, created on first add; setPosition walks it to clear each route's
	 * path, and it is not parceled.
	 */
	protected transient HashSet routes;
	/**
	 * The getters and writeElement read name, label (comment) and notes (class name) directly from
	 * this object.
	 */
	private MLGeorefObject georef = new MLGeorefObject();  // Nom, classe,etc

	/**
	 * Scale denominator above which the waypoint shrinks and past four times which it disappears;
	 * it applies only when useMinMaxScale is set and the value is non-zero.
	 */
	protected int minScale;
	protected boolean useMinMaxScale;

	/**
	 * Projected values, not degrees: latitude holds Mercator Y and longitude holds meters.
	 */
	protected double latitude;
	protected double longitude;

	/**
	 * Shared paint created by initPaint; each drawing step sets its own colour and style, because
	 * the settings from the previous step remain.
	 */
	static private Paint paint;

	/**
	 * The single waypoint selected by the user, shared by all instances; draw marks it with a red
	 * target.
	 */
	static MLWaypoint selected;
	/**
	 * Drawing scale for every waypoint, applied on top of screen pixels in draw.
	 */
	static float scale = 1;

	static {
		new Matrix();
	}

	// --------------------------------------------------------------------
	// Default constructor
	// --------------------------------------------------------------------
	public MLWaypoint() {
		this("NoName", 0, 0);
	}

	// --------------------------------------------------------------------
	// "Physical" constructor
	// --------------------------------------------------------------------
	public MLWaypoint(String name, double x, double y) {
		super();

		icon = null;
		symbol = null;
		routes = null;
		latitude = 0;
		longitude = 0;
		// New waypoints start with minScale 300000 but with the limit off, so writeElement still
		// emits the scale extension for them.
		minScale = 300000;
		useMinMaxScale = false;

		georef.setName(name);

		// x is longitude and y is latitude, both in degrees, and both are projected before they
		// are stored.
		this.longitude = GeoUtils.degreesToMeters(x);
		this.latitude = GeoUtils.latToMercatorY(y);
	}

	// --------------------------------------------------------------------
	// Constructor from parcel
	// --------------------------------------------------------------------
	MLWaypoint(final Parcel parcel) {
		super(parcel);
		// The icon is not parceled; draw reloads it from symbol on first use.
		icon = null;
		routes = null;

		// Reads must follow writeToParcel exactly: superclass data, georef, latitude, longitude,
		// symbol, flag byte, then minScale.
		georef = parcel.readParcelable(MLGeorefObject.class.getClassLoader());
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		symbol = parcel.readString();
		useMinMaxScale = (parcel.readByte() != 0);
		minScale = parcel.readInt();

		// A parcel without a georef is rejected, because every name, comment and class accessor
		// dereferences it.
		if (georef == null) {
			throw new NullPointerException();
		}
	}

	// --------------------------------------------------------------------
	// Paint setup routine
	// --------------------------------------------------------------------
	private static void initPaint() {
		// Create paint
		if (paint == null) {
			// The initial colour and style are replaced by each caller in draw before anything is
			// painted.
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.RED);
			paint.setStrokeWidth(2);
		}
	}

	// --------------------------------------------------------------------
	// Parameters
	// --------------------------------------------------------------------

	/**
	 * scale to apply on drawing.
	 *
	 * @param scale scale to apply on drawing.
	 */
	public static void setScale(final float scale) {

		MLWaypoint.scale = scale;
	}

	/**
	 * MLWaypoint selected by user
	 *
	 * @return MLWaypoint selected by user
	 */
	static public MLWaypoint getSelected() {
		return selected;
	}

	/**
	 * set MLWaypoint selected by user
	 *
	 * @param value set MLWaypoint selected by user
	 */
	static public void setSelected(final MLWaypoint value) {
		selected = value;
	}

	/**
	 * name of the Bitmap icon to display by default at the waypoint location.
	 *
	 * @return name of the icon.
	 */
	public String getSymbol() {
		return symbol;
	}
	// --------------------------------------------------------------------
	// Coordinates accessors
	// --------------------------------------------------------------------

	/**
	 * position of the waypoint in latitude/longitude.
	 *
	 * @return LatLon position
	 */
	public LatLon toCoordinates() {
		final LatLon dest = new LatLon();

		dest.lat = GeoUtils.mercatorYToLat(latitude);
		dest.lon = GeoUtils.metersToDegrees(longitude);
		return dest;
	}

	public int getMinScale() {
		return minScale;
	}

	public boolean isMinMaxScaleActive() {
		// Off when the flag is clear or minScale is 0, so a zero minimum never hides or shrinks
		// the waypoint.
		return useMinMaxScale && minScale != 0;
	}

	public void setClassName(final String classname) {
		// The class name is stored in the georef's notes field, which getClassName and
		// writeElement read back.
		georef.setNotes(classname);
	}

	/**
	 * set waypoint comment.
	 *
	 * @param comment the comment to set.
	 */
	public void setComment(final String comment) {
		// The comment is stored as the georef label.
		georef.setLabel(comment);
	}

	/**
	 * set symbol to display for the waypoint (name of icon).
	 *
	 * @param symbol symbol to set.
	 */
	public void setSymbol(final String symbol) {
		// Compares references, so a different String object with the same text also marks the
		// georef dirty and drops the cached icon.
		if (this.symbol != symbol) {
			georef.markDirty();
			icon = null;
		}
		this.symbol = symbol;
	}

	public void setMinScale(int value) {
		// Only a real change marks the georef dirty; the same holds for setUseMinMaxScale.
		if (value != minScale) {
			georef.markDirty();
		}
		minScale = value;
	}

	public void setUseMinMaxScale(boolean value) {
		if (value != useMinMaxScale) {
			georef.markDirty();
		}
		useMinMaxScale = value;
	}

	/**
	 * set name of the waypoint.
	 *
	 * @param value name to set.
	 */
	public void setName(final String value) {
		georef.setName(value);
	}

	/**
	 * return description of the MLWaypoint.
	 *
	 * @return description of the MLWaypoint.
	 */
	@Override
	public String getComment() {
		return georef.label;
	}

	/**
	 * return name of the waypoint
	 *
	 * @return name of the waypoint
	 */
	@Override
	public String getName() {
		return georef.name;
	}

	/**
	 * return class name of the waypoint
	 *
	 * @return class name of the waypoint
	 */
	@Override
	public String getClassName() {
		return georef.notes;
	}

	// --------------------------------------------------------------------
	// Layout items implementation
	// --------------------------------------------------------------------
	@Override
	public int getLayoutId() {
		return R.layout.lv_row_waypoints;
	}

	// --------------------------------------------------------------------
	// Graphics implementation
	// --------------------------------------------------------------------
	@Override
	public void draw(final Canvas canvas) {
		// Disabled waypoints are never drawn.
		if (!isEnabled()) {
			return;
		}

		float scale = MLWaypoint.scale;

		if (isMinMaxScaleActive()) {
			float currentScale = DisplayScale.getInstance().getScaleDenominator();

			// Past minScale the drawing scale is divided by currentScale/minScale. With minScale
			// 300000, at 1:900000 the factor is 3 and the waypoint is drawn at one third of the
			// scale. At 1:1500000 the factor is 5, which exceeds 4, so nothing is drawn.
			if (minScale > 0 && currentScale > minScale) {
				float factor = currentScale / minScale;

				if (factor > 4) {
					return;
				}

				scale /= factor;
			}
		}

		// Loads on first draw and after setSymbol clears the icon; without a symbol, or after a
		// failed load, icon stays null and the fallback marker is drawn.
		if (icon == null) {
			if (symbol != null) {
				icon = IconRegistry.getInstance().loadIcon(symbol);
			}
		}

		// Zero-size rectangle at the waypoint in map coordinates; RectF.intersects accepts it only
		// when the point lies strictly inside the clip bounds.
		final RectF wRect = new RectF(
				(float) longitude, (float) latitude,
				(float) longitude, (float) latitude);

		final RectF cRect = new RectF(canvas.getClipBounds());

		// Is visible (crossed by clip rectangle) ?
		if (!RectF.intersects(cRect, wRect)) {
			return;
		}

		canvas.save();

		// Récup matrice actuelle du canvas.
		final float point[] = new float[2];

		// Maps the world position to device pixels with the current canvas matrix before that
		// matrix is replaced.
		final Matrix canvasMatrix = canvas.getMatrix();
		point[0] = (float) longitude;
		point[1] = (float) latitude;
		canvasMatrix.mapPoints(point);

		final Matrix scalingMatrix = new Matrix();

		// Replaces the map transform with one that only scales, so icons keep a fixed pixel size
		// at every zoom.
		canvas.setMatrix(scalingMatrix);
		canvas.scale(scale, scale);

		// Dividing by scale lands on the mapped pixel: a point at (400,300) with scale 2 is
		// translated by (200,150) in scaled units.
		canvas.translate(point[0] / scale, point[1] / scale);

		final float density = (float) DisplayScale.getInstance().getDensity();

		// Bitmap?
		if (icon == null) {
			initPaint();

			// Fallback marker: a translucent grey disc of radius 6 density-pixels with a black
			// outline and a crosshair.
			float size = 6 * density;

			paint.setARGB(0x80, 0x80, 0x80, 0x80);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(0, 0, size, paint);

			paint.setARGB(0xFF, 0, 0, 0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1 * density);
			canvas.drawCircle(0, 0, size, paint);

			paint.setStrokeWidth(1 * density);
			canvas.drawLine(-size, 0, size, 0, paint);
			canvas.drawLine(0, -size, 0, size, paint);

		} else {
			icon.draw(canvas);
		}

		// Inherited selection state, drawn as a translucent blue disc; this is separate from the
		// static selected waypoint below.
		if (this.isSelected()) {
			initPaint();
			paint.setColor(0x800000FF);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(0, 0, 15 * density, paint);
		}

		// The globally selected waypoint gets a translucent red disc, a red outline and a small
		// inner ring.
		if (this == selected) {
			initPaint();

			float radius = 10;
			paint.setARGB(0x80, 0xFF, 0, 0);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(0, 0, radius * density, paint);
			paint.setARGB(0xFF, 0xFF, 0, 0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawCircle(0, 0, radius * density, paint);

			canvas.drawCircle(0, 0, 2 * density, paint);
		}

		// Restores the map matrix saved before the per-waypoint transform.
		canvas.restore();
	}

	// --------------------------------------------------------------------
	// Write waypoint
	// --------------------------------------------------------------------
	@Override
	public void writeXml(final XmlSerializer serializer) throws IOException {
		// Written as a wpt element; writeElement takes the tag name so other tags can reuse the
		// same body.
		writeElement(serializer, "wpt");
	}

	@Override
	public RectF getBounds() {
		RectF r = new RectF();

		// Gives the point a non-empty 2×2 box in projected units centred on it.
		r.left = (float) longitude - 1;
		r.top = (float) latitude - 1;
		r.right = (float) longitude + 1;
		r.bottom = (float) latitude + 1;

		return r;
	}

	@Override
	public boolean getBoundsInto(RectF dest, RectF buffer) {
		// Same box as getBounds, written into dest without allocating; always returns true.
		dest.left = (float) longitude - 1;
		dest.top = (float) latitude - 1;
		dest.right = (float) longitude + 1;
		dest.bottom = (float) latitude + 1;

		return true;
	}

	@Override
	public Dialog createDialog(final RectF tapRect, final boolean editable) {
		final ScanNavActivity sna = (ScanNavActivity) ScanNavActivity.getMainActivity();
		// Without the main activity no dialog can be built, so callers get null.
		if (sna == null) {
			return null;
		}

		return new WaypointDialog(sna, this, editable);
	}

	/**
	 * return name of the waypoint. Same as getName().
	 *
	 * @return name of the waypoint. Same as getName().
	 */
	@Override
	public String toString() {
		final String s = georef.name;

		// Falls back to the superclass text only when the name is null.
		if (s != null) {
			return s;
		}

		return super.toString();
	}

	@Override
	public boolean isVisibleAt(final float scale) {
		if (!isEnabled()) {
			return false;
		}

		// Same minScale rule as draw, applied to the given scale denominator: hidden only beyond
		// four times minScale.
		if (isMinMaxScaleActive()) {
			if (minScale > 0 && scale > minScale) {
				float factor = scale / minScale;

				if (factor > 4) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Routes associated to this MLWaypoint
	 *
	 * @param route added route.
	 */
	public void addRoute(final MLRoute route) {
		// The set is created on first add; adding the same route object again keeps one entry.
		if (this.routes == null) {
			this.routes = new HashSet();
		}

		this.routes.add(route);
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The Parcel constructor mirrors this order, so both must change together; the flag is
		// written as byte 1 or 0.
		super.writeToParcel(out, flags);

		out.writeParcelable(georef, flags);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(symbol);
		out.writeByte((byte) (useMinMaxScale ? 1 : 0));
		out.writeInt(minScale);
	}

	/**
	 * Set the position of this waypoint.
	 *
	 * @param lon Longitude.
	 * @param lat Latitude.
	 */
	public void setPosition(final double lon, final double lat) {
		this.longitude = GeoUtils.degreesToMeters(lon);
		this.latitude = GeoUtils.latToMercatorY(lat);

		// When this is the selected waypoint, the activity is passed it again after the move.
		if (this == MLWaypoint.selected) {
			final ScanNavActivity sna = (ScanNavActivity) ScanNavActivity.getMainActivity();

			if (sna != null) {
				sna.setSelectedWaypoint(this);
			}
		}

		// Marks the georef dirty on every call, even when the position has not changed.
		georef.markDirty();

		if (this.routes != null) {
			// réinitialise les tracés liés.
			for (final Object route1 : this.routes) {
				final MLRoute route = (MLRoute) route1;

				route.path = null;
			}
		}
	}

	public void writeElement(final XmlSerializer serializer, final String tag)
			throws IOException {
		serializer.startTag("", tag);
		// Coordinates are converted back to degrees for output.
		serializer.attribute("", "lat", Double.toString(GeoUtils
				.mercatorYToLat(latitude)));
		serializer.attribute("", "lon", Double.toString(GeoUtils
				.metersToDegrees(longitude)));

		final String name = georef.name;
		// A null name, comment or symbol omits that child element entirely.
		if (name != null) {
			serializer.startTag("", "name");
			serializer.text(name);
			serializer.endTag("", "name");
		}

		final String comment = georef.label;
		if (comment != null) {
			serializer.startTag("", "cmt");
			serializer.text(comment);
			serializer.endTag("", "cmt");
		}

		final String sym = symbol;
		if (sym != null) {
			serializer.startTag("", "sym");
			serializer.text(sym);
			serializer.endTag("", "sym");
		}

		final String className = georef.notes;
		final boolean visible = isEnabled();

		// The extension block is written when the waypoint is hidden, has a non-empty class, or
		// has a non-zero minScale, even if useMinMaxScale is off.
		if ((className != null && className.length() != 0) || minScale != 0 || !visible) {
			// ext lets the first optional child open extensions/ScanNavExt once, while later
			// children reuse it; the children appear in the order visible, class, then scale.
			boolean ext = false;

			if (!visible) {
				if (!ext) {
					serializer.startTag("", "extensions");
					serializer.startTag("", "ScanNavExt");

					ext = true;
				}

				serializer.startTag("", "visible");
				// This always writes false, since the branch runs only for hidden waypoints.
				serializer.text(Boolean.toString(visible));
				serializer.endTag("", "visible");
			}

			if (className != null && className.length() != 0) {
				if (!ext) {
					serializer.startTag("", "extensions");
					serializer.startTag("", "ScanNavExt");

					ext = true;
				}

				serializer.startTag("", "class");
				serializer.text(className);
				serializer.endTag("", "class");
			}

			if (minScale != 0) {
				if (!ext) {
					serializer.startTag("", "extensions");
					serializer.startTag("", "ScanNavExt");

					ext = true;
				}

				serializer.startTag("", "useminmaxscale");
				// The flag is written as the number 2 when set and 0 when clear.
				serializer.text(String.format("%d", useMinMaxScale ? 2 : 0));
				serializer.endTag("", "useminmaxscale");

				serializer.startTag("", "minscale");
				serializer.text(String.format("%d", minScale));
				serializer.endTag("", "minscale");
			}

			if (ext) {
				serializer.endTag("", "ScanNavExt");
				serializer.endTag("", "extensions");
			}
		}

		serializer.endTag("", tag);
	}
}
