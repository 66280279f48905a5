/*
 * Drives the GPS features through the real buttons and menus and checks the boat, the track and
 * the repeater displays. Locations, GNSS status and sensor events are fed through Robolectric's
 * LocationManager and SensorManager shadows. start writes preferences and a last known fix before
 * startApp, so each test begins with GPS enabled and a fix 1 s old at 46N 1.2W. Private state such
 * as RepetitorView.text or MLBoat.state is read by reflection through get. The static gpsButton
 * and menu overloads let other tests drive the same controls.
 */
package com.valsania.scannav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.graphics.MLBoat;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.MLWaypoint;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The GPS toggle, the repeater displays and the orientation sensor, run from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsTest extends AppTestBase {
	private static final String GPS = LocationManager.GPS_PROVIDER;
	private final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);
	private ScanNavActivity a;
	/**
	 * Wall-clock base for fix times; fix adds dt, so tests give times relative to start.
	 */
	private long t0;

	/**
	 * c must be the class that declares the field, not a subclass; any reflection failure becomes
	 * a test failure.
	 */
	public static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app with GPS enabled on the phone and a last known fix at 46N 1.2W. */
	private void start(Object... prefs) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < prefs.length; i += 2) {
			// prefs alternate key and value; every non-Boolean value is cast to Integer, so other
			// types throw ClassCastException.
			if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			else e.putInt((String) prefs[i], (Integer) prefs[i + 1]);
		}
		e.commit();
		shadowOf(lm).setProviderEnabled(GPS, true);
		t0 = System.currentTimeMillis();
		// Set before startApp, so a fix is already known when the app starts.
		shadowOf(lm).setLastKnownLocation(GPS, location(46.0, -1.2, t0 - 1000));
		a = startApp();
	}

	private static Location location(double lat, double lon, long time) {
		Location l = new Location(GPS);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		return l;
	}

	private void fix(double lat, double lon, long dt) {
		// The fix goes to the registered listeners, then 10 ms of looper time lets posted work
		// run.
		shadowOf(lm).simulateLocation(location(lat, lon, t0 + dt));
		idle(10);
	}

	/** Presses but_gps and, when the activation dialog shows, the given button. */
	private void gpsButton(int dialogButton) {
		gpsButton(a, dialogButton);
	}

	public static void gpsButton(ScanNavActivity a, int dialogButton) {
		a.findViewById(R.id.but_gps).performClick();
		// 0 means no dialog is expected, as when GPS is switched off.
		if (dialogButton != 0) {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			// Makes sure the latest dialog is the GPS activation prompt before pressing one of its
			// buttons.
			assertEquals(a.getText(R.string.activation_gps_msg), shadowOf(d).getMessage());
			d.getButton(dialogButton).performClick();
		}
		idle(50);
	}

	/** Chooses an item of the main menu (but_menu's popup). */
	private void menu(int id) {
		menu(a, id);
	}

	public static void menu(ScanNavActivity a, int id) {
		a.findViewById(R.id.but_menu).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
		idle(50);
	}

	private String text(int id) {
		// Only works on views that are RepetitorViews, since the field is looked up on that class.
		return (String) get(a.findViewById(id), RepetitorView.class, "text");
	}

	private double value(int id) {
		return (Double) get(a.findViewById(id), RepetitorView.class, "value");
	}

	private String boatState() {
		// String.valueOf turns the state into text such as "Ok" or "NoReception".
		return String.valueOf(get(a.navView.getBoat(), MLBoat.class, "state"));
	}

	private float[] boatOnScreen() {
		MLBoat boat = a.navView.getBoat();
		float[] p = { (Float) get(boat, MLBoat.class, "x"), (Float) get(boat, MLBoat.class, "y") };
		// The boat's x and y are map coordinates; chartMatrix turns them into screen pixels.
		a.navView.chartMatrix.mapPoints(p);
		return p;
	}

	@Test
	public void gpsOnTracksFixesCentresTheMapAndGpsOffStopsIt() throws Exception {
		start();
		gpsButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isGpsActive());
		// Exactly one GPS request is made, and none for the network provider.
		assertEquals(1, shadowOf(lm).getLocationRequests(GPS).size());
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		MLTrack track = ScanNavActivity.currentTrack;

		// No fix for 5 s: the no-reception boat (a real timer, so a bounded real wait).
		assertTrue(eventually(() -> boatState().equals("NoReception")));

		// Fixes moving north by 11 m, 11 m (1 s apart), then 22 m in 1.5 s: speed smoothed over 5 s.
		fix(46.0001, -1.2, 0);
		fix(46.0002, -1.2, 1000);
		fix(46.0003, -1.2, 2000);
		fix(46.0005, -1.2, 3500);
		assertEquals("Ok", boatState());
		// Each of the four fixes adds one track point.
		assertEquals(4, track.getPointCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.repCOG).getVisibility());
		// Due north prints as 000.
		assertEquals("000", text(R.id.repCOG));
		assertEquals("24.0", text(R.id.repSOG));		// (21.6 + 21.6 + 28.8) / 3 kn
		// Boat y is the Mercator y of the last fix, within 1 unit.
		assertEquals(GeoUtils.latToMercatorY(46.0005), (Float) get(a.navView.getBoat(), MLBoat.class, "y"), 1);

		// Centring on: a fix far off screen brings the boat back to the middle of the map.
		fix(46.5, -0.5, 60000);
		float[] p = boatOnScreen();
		assertEquals(a.navView.getWidth() / 2f, p[0], 2);
		assertEquals(a.navView.getHeight() / 2f, p[1], 2);
		// Centring off: the map stays where it is.
		menu(R.id.action_centrage);
		// Snapshot taken with centring off; the next fix must leave it unchanged.
		Matrix before = new Matrix(a.navView.chartMatrix);
		fix(47.0, 0.2, 120000);
		assertEquals(before, a.navView.chartMatrix);
		// The track still records both far fixes: 4 + 2 = 6 points.
		assertEquals(6, track.getPointCount());

		// GPS off: no more updates, grey boat, displays hidden.
		gpsButton(0);
		assertFalse(a.isGpsActive());
		assertTrue(shadowOf(lm).getLocationRequests(GPS).isEmpty());
		assertEquals("Inactive", boatState());
		assertEquals(View.GONE, a.findViewById(R.id.repCOG).getVisibility());
		// A fix after GPS is off must not add a track point.
		fix(47.5, 0.9, 180000);
		assertEquals(6, track.getPointCount());
	}

	@Test
	public void activationDialogContinuesTheLastTrackStartsANewOneOrRecordsNone() {
		// With prefloc_debugsatellites on, the GNSS status callback shows as toasts.
		start("prefloc_debugsatellites", true);
		gpsButton(DialogInterface.BUTTON_NEGATIVE);				// New track
		MLTrack first = ScanNavActivity.currentTrack;
		fix(46.0001, -1.2, 0);
		assertEquals(1, first.getPointCount());
		// The satellite status (GnssStatus callback) is reported while tracking, not after.
		shadowOf(lm).simulateGnssStatusStarted();
		idle(10);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gps started"));
		gpsButton(0);
		shadowOf(lm).simulateGnssStatusStarted();
		idle(10);
		assertEquals("Location tracking stopped", ShadowToast.getTextOfLatestToast());

		gpsButton(DialogInterface.BUTTON_POSITIVE);				// Continue the last track
		assertSame(first, ScanNavActivity.currentTrack);
		fix(46.0002, -1.2, 1000);
		assertEquals(2, first.getPointCount());
		gpsButton(0);

		gpsButton(DialogInterface.BUTTON_NEUTRAL);				// No track
		assertTrue(a.isGpsActive());
		// With no track chosen, currentTrack is null, and the fix below leaves the first track at
		// 2 points.
		assertNull(ScanNavActivity.currentTrack);
		fix(46.0003, -1.2, 2000);
		assertEquals(2, first.getPointCount());
		gpsButton(0);

		gpsButton(DialogInterface.BUTTON_NEGATIVE);				// New track again
		assertNotSame(first, ScanNavActivity.currentTrack);
		assertNotNull(ScanNavActivity.currentTrack);
	}

	@Test
	public void longPressOnAWaypointMakesItTheTargetOfTheNavigationDisplays() {
		start();
		gpsButton(DialogInterface.BUTTON_NEGATIVE);
		// Navigation displays stay hidden while no waypoint is the target.
		int[] wpViews = { R.id.repVMG, R.id.repBTW, R.id.repDTW, R.id.repXTE, R.id.repETE, R.id.repETA };
		for (int id : wpViews)
			assertEquals(View.GONE, a.findViewById(id).getVisibility());

		a.addGraphic(new MLWaypoint("WP", -1.1, 46.2));
		a.navView.centerOn(-1.1, 46.2);
		// The waypoint is centred, so the press at the screen centre lands on it.
		a.navView.postGroupUpdate();
		idle(50);
		float x = a.navView.getWidth() / 2f, y = a.navView.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		a.navView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A second of looper time between down and up makes the touch a long press.
		idle(1000);
		a.navView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle(50);
		for (int id : wpViews)
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// From the last known fix, before any course is known.
		assertEquals("019", text(R.id.repBTW));
		// From 46N 1.2W to 46.2N 1.1W: 0.2° north is 12 nm and 0.1° east is about 4.17 nm at 46°.
		// That gives about 12.70 nm at about 019.
		assertEquals(12.7007, value(R.id.repDTW), 1e-3);
		for (int id : new int[] { R.id.repVMG, R.id.repXTE, R.id.repETE, R.id.repETA })
			assertEquals("---", text(id));

		// Heading north at 21.6 kn towards a target at 019.
		fix(46.0001, -1.2, 0);
		fix(46.0002, -1.2, 1000);
		fix(46.0003, -1.2, 2000);
		assertEquals(19.112, value(R.id.repBTW), 1e-2);
		assertEquals(12.6837, value(R.id.repDTW), 1e-3);
		// VMG is speed times cos(bearing − course): 21.6 kn × cos 19.11° ≈ 20.41 kn. Each 0.0001°
		// per second is about 11.1 m/s, or 21.6 kn.
		assertEquals(20.409, value(R.id.repVMG), 1e-2);
		assertEquals("+19", text(R.id.repXTE));
		// 12.6837 nm / 20.409 kn ≈ 0.6215 h, which is 37 min 17 s.
		assertEquals("00:37:17", text(R.id.repETE));
		// ETA equals now plus value(repETE), so that value is in milliseconds; the tolerance is 2
		// s.
		assertEquals(System.currentTimeMillis() + value(R.id.repETE), value(R.id.repETA), 2000);
	}

	@Test
	public void repeaterPreferencesChooseAndSizeTheDisplaysAndTheMenuHidesThem() {
		// rep_sog false hides the SOG display, and displaysscale 150 makes the displays 1.5 times
		// the plain height.
		start("rep_sog", false, "displaysscale", 150);
		gpsButton(DialogInterface.BUTTON_NEGATIVE);
		View cog = a.findViewById(R.id.repCOG);
		assertEquals(View.VISIBLE, cog.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.repDPT).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.repSOG).getVisibility());
		// A RepetitorView built directly gives the baseline size to compare with.
		RepetitorView plain = new RepetitorView(a);
		// UNSPECIFIED lets both views take their natural size.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		plain.measure(unspecified, unspecified);
		cog.measure(unspecified, unspecified);
		assertEquals(1.5, cog.getMeasuredHeight() / (double) plain.getMeasuredHeight(), 0.1);

		// Selecting the item hides every display; selecting it again shows them.
		menu(R.id.action_showdisplays);
		assertEquals(View.GONE, cog.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.repDPT).getVisibility());
		menu(R.id.action_showdisplays);
		assertEquals(View.VISIBLE, cog.getVisibility());
	}

	@Test
	public void orientationSensorStartsRedrawsTheMapOnHeadingChangesAndStops() {
		start();
		menu(R.id.action_sensors);
		// Without an orientation sensor the menu item only reports its absence.
		assertEquals("No ORIENTATION Sensor", ShadowToast.getTextOfLatestToast());
		menu(R.id.action_sensors);

		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// Once a sensor is registered, the next selection starts listening.
		shadowOf(sm).addSensor(orientation);
		menu(R.id.action_sensors);
		assertEquals("Start ORIENTATION Sensor", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(sm).getListeners().size());
		// Clears the flag, so only the events below count.
		shadowOf(a.navView).clearWasInvalidated();
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 3, 0, 0 }).build());
		assertFalse(shadowOf(a.navView).wasInvalidated());		// under 5 degrees
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 90, 0, 0 }).build());
		// A jump to 90° exceeds the threshold and redraws the map.
		assertTrue(shadowOf(a.navView).wasInvalidated());
		menu(R.id.action_sensors);
		// The next selection unregisters the listener.
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}
}
