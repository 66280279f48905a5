/*
 * Exercises the GeoUtils bearing, distance and Mercator helpers, a Datum offset, the time-windowed
 * RunningAverage and CircularRunningAverage, and LocationTracker as it fills its RepetitorView
 * displays from successive fixes. Before each test a fresh Robolectric activity is made the
 * foreground activity, and its default shared preferences are the ones later written to change the
 * averaging windows (interpol_time, speed_interpol_time). The tracker test depends on that order:
 * the preference and the last known location are set before the tracker and its views are built.
 */
package com.valsania.scannav.geo;

import static com.valsania.scannav.GpsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.valsania.scannav.AppTestBase;
import com.valsania.scannav.RepetitorView;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.graphics.MLWaypoint;
import com.valsania.scannav.nmea.LocationTracker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Bearings, distances and projections, the running averages, and the tracker's navigation values. */
public class NavigationMathTest extends AppTestBase {
	private Activity context;

	@Before
	public void foreground() {
		// A new activity per test, so preferences and views never carry over from an earlier test.
		context = Robolectric.buildActivity(Activity.class).get();
		ScanNavActivity.setForegroundActivity(context);
	}

	/**
	 * Sets the public lat and lon fields directly.
	 */
	private static LatLon at(double lat, double lon) {
		LatLon p = new LatLon();
		p.lat = lat;
		p.lon = lon;
		return p;
	}

	@Test
	public void bearingDistanceAndProjection() {
		// One degree along a meridian is exactly 60 nautical miles.
		assertEquals(60.0, GeoUtils.distanceNauticalMiles(at(0, 0), at(1, 0)), 1e-9);
		assertEquals(0.0, GeoUtils.distanceNauticalMiles(at(46.1, -1.2), at(46.1, -1.2)), 1e-6);

		// Boxing makes assertEquals use Double.equals, which tells 0.0 from -0.0; a delta
		// comparison would accept -0.0.
		assertEquals(Double.valueOf(0.0), Double.valueOf(GeoUtils.bearing(at(0, 0), at(1, 0))));	// not -0
		assertEquals(90.0, GeoUtils.bearing(at(0, 0), at(0, 1)), 1e-9);
		assertEquals(270.0, GeoUtils.bearing(at(0, 0), at(0, -1)), 1e-9);
		// Across the 180th meridian the short way.
		assertEquals(90.0, GeoUtils.bearing(at(0, 179), at(0, -179)), 1e-9);
		// From 179W to 179E the short way is 2 degrees west, not 358 degrees east.
		assertEquals(270.0, GeoUtils.bearing(at(0, -179), at(0, 179)), 1e-9);

		assertEquals(111319.49, GeoUtils.degreesToMeters(1), 0.01);
		assertEquals(1.0, GeoUtils.metersToDegrees(111319.49), 1e-6);
		assertEquals(0.0, GeoUtils.latToMercatorY(0), 1e-9);
		assertTrue(GeoUtils.latToMercatorY(46) < 0);		// north is up the screen
		assertEquals(46.0, GeoUtils.mercatorYToLat(GeoUtils.latToMercatorY(46)), 1e-9);
		// A chart datum's offsets in arc-seconds (36" = 0.01 degree): the latitude one moves latitude.
		LatLon p = at(46, -1);
		// 72" is 0.02 degree, so longitude -1 becomes -0.98; transform changes p in place and
		// returns true.
		assertTrue(new Datum(6378137.0, 298.257223563, 0, 0, 0, 36, 72).transform(p));
		assertEquals(46.01, p.lat, 1e-9);
		assertEquals(-0.98, p.lon, 1e-9);
	}

	@Test
	public void runningAveragesKeepTheirTimeWindowAndCapacity() {
		RunningAverage avg = new RunningAverage("");			// interpol_time, 5000 ms by default
		avg.add(10, 1000);
		assertEquals(15.0, avg.add(20, 2000), 1e-9);
		// At 7000 the sample at 1000 is 6000 ms old and drops out, while the one at 2000 (exactly
		// 5000 ms) stays: (20 + 30) / 2 = 25.
		assertEquals(25.0, avg.add(30, 7000), 1e-9);		// the sample at 1000 is out of the window

		RunningAverage untimed = new RunningAverage("");
		// All at time 0, so none ages out and only the capacity of 20 applies: the mean of 6..25
		// is 15.5.
		for (int i = 1; i <= 25; i++)
			untimed.add(i, 0);
		assertEquals(15.5, untimed.average(), 1e-9);		// the 20 newest: 6..25

		// The "speed" prefix makes the average use speed_interpol_time: at 2001 the sample at 1000
		// is 1001 ms old, past 1000, leaving 20 alone.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("speed_interpol_time", 1000).commit();
		RunningAverage speed = new RunningAverage("speed");
		speed.add(10, 1000);
		assertEquals(20.0, speed.add(20, 2001), 1e-9);

		// Courses average on the circle: 350 and 10 give 0, not the arithmetic 180.
		CircularRunningAverage course = new CircularRunningAverage("");
		course.add(350, 1000);
		assertEquals(0.0, course.add(10, 1000), 1e-9);
		course = new CircularRunningAverage("");
		course.add(170, 1000);
		assertEquals(180.0, course.add(190, 1000), 1e-9);
		course = new CircularRunningAverage("");
		course.add(270, 1000);
		// 270 and 300 give 285, returned as its equivalent -75.
		assertEquals(-75.0, course.add(300, 1000), 1e-9);	// not brought into 0..360
		course.add(90, 7000);								// the older courses leave the window
		assertEquals(90.0, course.average(), 1e-9);
	}

	/**
	 * No speed or bearing is set, so the tracker has to derive them from successive fixes.
	 */
	private static Location fix(double lat, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(0);
		l.setTime(time);
		return l;
	}

	/**
	 * Reads RepetitorView's private text field through the reflection helper.
	 */
	private static String text(RepetitorView v) {
		return (String) get(v, RepetitorView.class, "text");
	}

	@Test
	public void noVmgOrHeadingAwayGivesNoEteOrEta() {
		// A window of 1 ms: each course and speed stands alone.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("interpol_time", 1).commit();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		long t0 = System.currentTimeMillis();
		// Seeded one second before the first fix at the same latitude.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.0, t0 - 1000));
		LocationTracker tracker = new LocationTracker();
		RepetitorView cog = new RepetitorView(context), sog = new RepetitorView(context), vmg = new RepetitorView(context),
				btw = new RepetitorView(context), dtw = new RepetitorView(context), xte = new RepetitorView(context),
				ete = new RepetitorView(context), eta = new RepetitorView(context);
		tracker.setCogView(cog);
		tracker.setSogView(sog);
		tracker.setVmgView(vmg);
		tracker.setBtwView(btw);
		tracker.setDtwView(dtw);
		tracker.setXteView(xte);
		tracker.setEteView(ete);
		tracker.setEtaView(eta);
		tracker.setWaypoint(new MLWaypoint("N", 0, 47.0));

		// First move: the provider's own course and speed (none): VMG 0, no ETE.
		tracker.onLocationChanged(fix(46.0001, t0));
		assertEquals("000", text(cog));
		assertEquals("0.0", text(sog));
		assertEquals("000", text(btw));
		// 47.0 - 46.0001 = 0.9999 degree × 60 = 59.994 nautical miles, shown as 59.99.
		assertEquals("59.99", text(dtw));
		assertEquals("0.0", text(vmg));
		assertEquals("---", text(ete));
		assertEquals("---", text(eta));

		// Turning south, away from the target: negative VMG, no ETE.
		tracker.onLocationChanged(fix(46.0000, t0 + 1000));
		tracker.onLocationChanged(fix(45.9999, t0 + 2000));
		assertEquals("180", text(cog));
		// 0.0001 degree of latitude per second is 0.006 nautical mile per second, 21.6 knots.
		assertEquals("21.6", text(sog));
		// Course 180 against bearing 000 to the waypoint: 21.6 × cos 180 = -21.6.
		assertEquals("-21.6", text(vmg));
		assertEquals("+180", text(xte));
		// With a VMG of zero or less the waypoint is never reached, so ETE and ETA show dashes.
		assertEquals("---", text(ete));
		assertEquals("---", text(eta));
	}
}
