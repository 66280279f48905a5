/*
 * Tracks the boat from Android GPS and network providers and from NMEA receivers, smooths course
 * and speed, and feeds the results to repetitor views, the boat graphic and the track.
 * startTracking reads preferences, registers this object with the location manager and with NMEA
 * receivers kept in a shared map keyed by port entry, then arms a timeout timer; stopTracking
 * undoes this. Every fix enters onLocationChanged, which counts it as a move only once it lies at
 * least interpDistance from the last accepted position, and averages smaller jitter meanwhile.
 * Accepted moves recompute speed and bearing, then updateViews derives waypoint bearing, distance,
 * VMG and ETE/ETA. Provider status callbacks and the timeout check set the boat icon state.
 */
package com.valsania.scannav.nmea;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valsania.scannav.R;
import com.valsania.scannav.RepetitorView;
import com.valsania.scannav.ReportType;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.geo.CircularRunningAverage;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.LatLon;
import com.valsania.scannav.geo.RunningAverage;
import com.valsania.scannav.graphics.GpsState;
import com.valsania.scannav.graphics.MLBoat;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.MLWaypoint;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker implements Closeable, GpsListener {
	/**
	 * Maps GNSS callbacks onto GpsStatus event codes so onGpsStatusChanged handles both;
	 * onFirstFix stores the time to first fix before reporting it.
	 */
	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override public void onStarted() { onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED, null); }
		@Override public void onStopped() { onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED, null); }
		@Override public void onFirstFix(int ttffMillis) { timeToFirstFix = ttffMillis; onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX, null); }
		@Override public void onSatelliteStatusChanged(GnssStatus status) { onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS, status); }
	};
	/**
	 * Milliseconds from the last first-fix callback; it appears only in the satellite debug
	 * message.
	 */
	private int					timeToFirstFix					= 0;
	private LocationManager		locationManager					= null;

	/**
	 * True between startTracking and stopTracking; checkTimeout uses it to choose between marking
	 * the boat inactive and checking for silence.
	 */
	private boolean				tracking						= false;
	MLBoat						boat							= null;
	private RepetitorView		cogView							= null;
	private RepetitorView		sogView							= null;
	private RepetitorView		vmgView							= null;
	private RepetitorView		btwView							= null;
	private RepetitorView		dtwView							= null;
	private RepetitorView		xteView							= null;
	private RepetitorView		eteView							= null;
	private RepetitorView		etaView							= null;
	private RepetitorView		depthView						= null;

	/**
	 * Receives a copy of each accepted move; set through setTrack and may be null.
	 */
	private MLTrack				track							= null;

	// NMEA settings
	private String				wifiPort						= "UDP3555";

	/**
	 * Last accepted position; each new fix is measured against it to decide whether the boat
	 * moved, and updateViews measures from it to the target.
	 */
	private LatLon				position						= new LatLon();
	/**
	 * Latest raw fix, overwritten on every location callback whether or not it counts as a move.
	 */
	private LatLon				lastFix							= new LatLon();	// Speed calculation
	/**
	 * Running mean of the fixes received since the last accepted move; fixCount is the number of
	 * fixes it averages.
	 */
	private LatLon				averagePos						= new LatLon();	// Speed calculation
	/**
	 * Average position at the previous accepted move; later bearings run from here to averagePos.
	 */
	private LatLon				referencePos					= new LatLon();	// Speed calculation
	/**
	 * Destination used by updateViews when no waypoint is selected; null means no target.
	 */
	private LatLon				fallbackTarget					= null;
	private MLWaypoint			waypoint						= null;
	/**
	 * Minimum distance, in nautical miles, a fix must lie from position to count as a move; the 5
	 * m default is 5 / 1852 ≈ 0.0027 NM, reloaded by startTracking from a meter preference.
	 */
	private double				interpDistance					= 5. / 1852.0; // in NM
	// Settings
	// Receivers
	private boolean				useNmea							= false;

	/** Use network */
	private boolean				useNetwork						= false;
	private boolean				useGps							= true;

	// Debug
	private boolean				debug							= false;
	private boolean				debugSatellites					= false;
	private boolean				debugStatus						= false;
	/**
	 * Number of fixes averaged into averagePos; set back to 1 after each move so the new mean
	 * starts from that fix.
	 */
	private int					fixCount						= 0;

	// Interpolated data
	private long				lastFixTime						= 0;
	/**
	 * Course over ground in degrees and speed in knots; both stay NaN until the first move
	 * supplies values.
	 */
	private double				bearing							= Double.NaN;
	private double				speed							= Double.NaN;
	/**
	 * Smoothing filters for bearing and speed, fed timestamped samples through applyFilter.
	 */
	CircularRunningAverage		bearingFilter					= new CircularRunningAverage("");
	RunningAverage				speedFilter						= new RunningAverage("");

	/** Whether to interpolate position */
	private boolean				interpolate						= true;
	// GPS Data
	private int					fixTotal						= 0;

	// Interpolated Data
	long						receivedAt						= 0;
	/**
	 * Fix timestamp from the Location, and the local clock time at which it arrived; applyFilter
	 * adds the time elapsed since arrival to the fix time.
	 */
	long						locationTime					= 0;
	/**
	 * Course and waypoint bearing that cachedCos belongs to; updateViews reuses cachedCos while
	 * either is within 0.5 degrees.
	 */
	private double				refBearing						= Double.NaN;
	private double				refCourse						= Double.NaN;
	private double				cachedCos						= Double.NaN;

	/**
	 * Single reception-timeout timer; scheduleTimeout and cancelTimer replace or clear it under
	 * this object's lock.
	 */
	private Timer				timer							= null;
	/**
	 * Delay before the UpdateTask runs; zero or less disables the timer.
	 */
	private int					restartDelaySec					= 5;
	/**
	 * A silence longer than this, counted from lastUpdateMillis, makes checkTimeout post a
	 * NoReceptionTask.
	 */
	private int					timeoutMillis					= 5000;
	private long				lastUpdateMillis				= 0;

	/**
	 * Gets the location service, seeds all four position fields from the freshest last-known fix
	 * so the first distance test starts from a real point, and adopts the selected waypoint if
	 * there is one.
	 */
	public LocationTracker() {
		locationManager = (LocationManager) ScanNavActivity.getAppContext().getSystemService(
				Context.LOCATION_SERVICE);

		Location l = getBestLocation();
		if (l != null) {
			lastFix.lat = l.getLatitude();
			lastFix.lon = l.getLongitude();
			referencePos.copyFrom(lastFix);
			position.copyFrom(lastFix);
			averagePos.copyFrom(lastFix);
		}

		MLWaypoint w = MLWaypoint.getSelected();
		if (w != null)
			waypoint = w;
	}

	// Update distance, bearing, xte, vmc
	private void updateViews() {

		// The selected waypoint takes precedence over fallbackTarget; with neither, no view is
		// updated.
		LatLon dest = null;
		if (waypoint != null)
			dest = waypoint.toCoordinates();
		else if (fallbackTarget != null)
			dest = fallbackTarget;

		if (dest != null) {
			// GC distance to waypoint
			LatLon p1 = position;
			LatLon p2 = dest;
			double dist;
			double lat1, lon1, lat2, lon2;

			// Great-circle math in radians; xlon is the longitude difference from boat to target.
			lat1 = Math.toRadians(p1.lat);
			lat2 = Math.toRadians(p2.lat);
			lon1 = Math.toRadians(p1.lon);
			lon2 = Math.toRadians(p2.lon);

			double xlon = lon1 - lon2;

			double sinLat1 = Math.sin(lat1);
			double cosLat1 = Math.cos(lat1);
			double sinLat2 = Math.sin(lat2);
			double cosLat2 = Math.cos(lat2);
			double sinLat1CosLat2 = sinLat1 * cosLat2;
			double cosLat1CosLat2 = cosLat1 * cosLat2;

			// Bearing
			double cos = Math.cos(xlon);
			// Initial great-circle bearing, negated because xlon is lon1 - lon2, then shifted into
			// [0, 2π). Example: a target due east on the equator gives atan2(negative, 0) = -π/2,
			// negated to π/2, i.e. 90°.
			double angle = -Math.atan2(Math.sin(xlon) * cosLat2, cosLat1 * sinLat2 - cos * sinLat1CosLat2);
			if (angle < 0)
				angle += 2 * Math.PI;

			// Spherical law of cosines: the central angle in degrees times 60 gives nautical
			// miles, one arc-minute per mile, so 1° of arc is 60 NM.
			dist = 60 * 180 / Math.PI * Math.acos(cosLat1CosLat2 * cos + sinLat1 * sinLat2);

			// An acos argument pushed past ±1 by rounding gives NaN; it is logged and treated as
			// zero distance.
			if (Double.isNaN(dist)) {
				Log.e("GCMilesDistanceLL", "Warning: Not a number!!");
				dist = 0;
			}

			double bearWP = Math.toDegrees(angle);

			if (btwView != null)
				btwView.setValue(bearWP);
			if (dtwView != null)
				dtwView.setValue(dist);
			if (xteView != null)
				xteView.setValue(bearWP - bearing);
			// VMG, ETE and ETA all need the cosine between course and waypoint bearing, so it is
			// computed only if one of those views exists.
			if (vmgView != null || eteView != null || etaView != null) {
				double cosAngle;

				if (Double.isNaN(bearing) || Double.isNaN(bearWP)) {
					cosAngle = Double.NaN;
				} else {
					// Angle between boat's course and direction to waypoint
					if (Math.abs(refBearing - bearing) < 0.5 || Math.abs(refCourse - bearWP) < 0.5) {
						// Reuse last calculation when the difference between curernt course and
						// histeresis threshold in less than 0.5 degrees
						cosAngle = cachedCos;
					} else {
						double brg = Math.toRadians(bearing);
						double bTOw = Math.toRadians(bearWP);
						// cos(a)cos(-b) - sin(a)sin(-b) equals cos(a - b), the cosine of the angle
						// between course and waypoint bearing; course 30° and waypoint 90° give
						// cos(-60°) = 0.5.
						cosAngle = Math.cos(brg) * Math.cos(-bTOw) - Math.sin(brg) * Math.sin(
								-bTOw);
						cachedCos = cosAngle;
					}
				}

				// Velocity made good
				double vmc = speed * cosAngle;
				// VMG is speed times that cosine: 6 kn with the 0.5 above gives 3 kn toward the
				// target.
				if (vmgView != null)
					vmgView.setValue(vmc);
				if (eteView != null || etaView != null) {
					// Estimated time of arrival
					double ete;

					// Hours; a negative VMG (heading away) yields NaN. Example: 10 NM at 5 kn VMG
					// is 2 h, i.e. 7,200,000 ms, truncated to whole milliseconds. floor keeps an
					// unknown course (NaN) or a zero VMG (infinite) as they are.
					ete = dist / vmc; // Time in hours
					if (ete < 0)
						ete = Double.NaN;
					else {
						ete *= 60 * 60 * 1000; // ms
						ete = Math.floor(ete);
					}
					if (eteView != null)
						eteView.setValue(ete);
					// ETA is wall-clock milliseconds now plus ETE; a NaN ETE gives a NaN ETA.
					if (etaView != null)
						etaView.setValue(System.currentTimeMillis() + ete);
				}
			}
		}
	}

	/**
	 * Adds the sample to the filter stamped at the fix time plus the time since it arrived, and
	 * returns the filter's output; with interpolation off or no filter the value passes through
	 * unchanged.
	 */
	private double applyFilter(RunningAverage filter, double value) {
		if (interpolate && filter != null) {
			long offset = System.currentTimeMillis() - receivedAt;
			// Since we received the location, the location has had more time to
			// complete it's
			// last move so we will interpolate on this time
			value = filter.add(value, locationTime + offset);
		}
		return value;
	}

	/**
	 * Shows the message as a toast and also writes it to the debug log.
	 */
	private void logMessage(String msg) {
		ScanNavActivity.showToast(msg);
		Log.d("Location", msg);
	}

	/**
	 * Replaces any pending timer with a new one that runs an UpdateTask once after restartDelaySec
	 * seconds, 5000 ms by default; a non-positive delay only cancels.
	 */
	final synchronized void scheduleTimeout() {
		if (restartDelaySec > 0) {
			if (timer != null)
				timer.cancel();

			timer = new Timer();
			TimerTask updateTask = new UpdateTask(this, null);
			timer.schedule(updateTask, restartDelaySec * 1000);
		} else
			cancelTimer();
	}

	/**
	 * A cancelled Timer cannot be reused, so the field is nulled and the next scheduleTimeout
	 * builds a fresh one.
	 */
	final synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * When not tracking, stops the timer and greys the boat; otherwise, if no fix arrived for
	 * longer than timeoutMillis, posts a NoReceptionTask to the UI thread. With 5000 ms, a 6 s gap
	 * triggers it.
	 */
	static void checkTimeout(LocationTracker tracker) {
		if (!tracker.tracking) {
			tracker.cancelTimer();
			// Update icon
			if (tracker.boat != null)
				tracker.boat.setState(GpsState.Inactive);

		} else {
			long delta = System.currentTimeMillis() - tracker.lastUpdateMillis;
			if (delta > tracker.timeoutMillis) {
				// If there is no main activity, the no-reception notice is skipped.
				final ScanNavActivity activity = (ScanNavActivity) ScanNavActivity.getMainActivity();
				if (activity != null)
					activity.runOnUiThread(new NoReceptionTask(tracker));
			}
		}
	}

	/**
	 * Any exception from the location manager is logged and becomes a null result, as does a
	 * provider with no stored fix.
	 */
	private Location getLastKnown(String provider) {
		Location lo = null;
		try {
			lo = locationManager.getLastKnownLocation(provider);
		} catch (Exception ex) {
			Log.e("Location", "getLastKnownLocation(" + provider + ") threw Exception", ex);
		}
		return lo;
	}

	/**
	 * Each view setter gives the view its report type and refreshes it at once; passing null
	 * detaches the view.
	 */
	public void setEteView(RepetitorView v) {
		eteView = v;
		if (v != null) {
			eteView.setType(ReportType.REPTYPE_ETE);
			updateViews();
		}
	}

	/**
	 * Speed does not depend on a target, so the SOG view gets the current value directly rather
	 * than through updateViews.
	 */
	public void setSogView(RepetitorView v) {
		sogView = v;
		if (v != null) {
			sogView.setType(ReportType.REPTYPE_SOG);
			sogView.setValue(speed);
		}
	}

	public void setVmgView(RepetitorView v) {
		vmgView = v;
		if (v != null) {
			vmgView.setType(ReportType.REPTYPE_VMG);
			updateViews();
		}
	}

	public void setXteView(RepetitorView v) {
		xteView = v;
		if (v != null) {
			xteView.setType(ReportType.REPTYPE_XTE);
			updateViews();
		}
	}

	/**
	 * Depth arrives through the GpsListener interface and goes straight to the depth view, if one
	 * is attached.
	 */
	@Override
	public void onDepthChanged(double depthM) {
		if (depthView != null)
			depthView.setValue(depthM);
	}

	/**
	 * Places the new boat graphic at the last raw fix with the current bearing.
	 */
	public void setBoat(MLBoat b) {
		boat = b;
		if (boat != null) {
			boat.setPosition(lastFix.lon, lastFix.lat, bearing);
		}
	}

	/**
	 * Closing is the same as stopping tracking.
	 */
	@Override
	public void close() {
		stopTracking();
	}

	public void setTrack(MLTrack t) {
		track = t;
	}

	/**
	 * Reads preferences, detaches from every source, reattaches to those that are enabled, and
	 * arms the timeout timer; it returns true even when nothing could start.
	 */
	public boolean startTracking() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScanNavActivity.getAppContext());
		String sRes = "";

		// The distance preference is stored in whole meters, with a default of 5 m.
		double di = pref.getInt("prefloc_distinterp", (int) (interpDistance * 1852.0));
		// Convert meters to NM
		interpDistance = di / 1852.0;

		useNetwork = pref.getBoolean("prefloc_usenetwork", useNetwork);
		useGps = pref.getBoolean("prefloc_usegps", useGps);

		useNmea = pref.getBoolean("prefloc_usenmea", useNmea);
		wifiPort = pref.getString("prefloc_wifiport", "UDP3555");

		debug = pref.getBoolean("prefloc_debug", debug);
		debugSatellites = pref.getBoolean("prefloc_debugsatellites", debugSatellites);
		debugStatus = pref.getBoolean("prefloc_debugstatus", debugStatus);

		locationManager.unregisterGnssStatusCallback(gnssCallback);
		if (tracking && useGps && debugSatellites)
			locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));

		// Earlier provider registrations and the GNSS callback are removed, and tracking is
		// cleared, before sources are registered again below.
		locationManager.removeUpdates(this);
		locationManager.unregisterGnssStatusCallback(gnssCallback);
		tracking = false;

		// wifiPort is a ';' separated list; each entry is uppercased and split on ':' into a port
		// spec and an optional host. "TCPnnnn" needs a host; "UDPnnnn" or a bare number opens a
		// UDP listener, or a UDP client when a host follows. Example: "udp10110:host" gives port
		// 10110 with a host.
		if (useNmea) {
			String[] list;
			if (wifiPort != null && wifiPort.length() > 0) {
				list = wifiPort.split(";");

				for (String str : list) {
					String[] details = str.toUpperCase().split(":");
					if (details.length < 1)
						continue;
					boolean hasHost = details.length > 1;
					boolean isTcp = (details[0].startsWith("TCP"));
					int port;

					if (isTcp && !hasHost) { // Test for illegal combination
						continue;
					}

					// The three-letter protocol prefix is stripped before parsing; a non-numeric
					// remainder is reported to the user and that entry is skipped.
					try {
						if (isTcp || details[0].startsWith("UDP")) {
							port = Integer.parseInt(details[0].substring(3));
						} else
							port = Integer.parseInt(details[0]);
					} catch (NumberFormatException e1) {
						String mess = ScanNavActivity.getAppContext().getText(R.string.err_badportname)
								+ ": " + str + "\n" + e1.toString();

						Log.e("Location", mess);
						ScanNavActivity.showMessage(mess, R.string.err);
						continue;
					}

					// Receivers are shared through a static map keyed by the raw entry text, so a
					// repeated entry reuses one receiver and this tracker is added as its
					// listener.
					if (NmeaReceiver.instances == null)
						NmeaReceiver.instances = new HashMap<String, NmeaReceiver>();
					NmeaReceiver receiver = NmeaReceiver.instances.get(str);

					if (receiver == null) {
						receiver = new NmeaReceiver("NMEA");
						NmeaReceiver.instances.put(str, receiver);
					}
					receiver.addListener(this);

					if (isTcp) {
						receiver.startTcp(port, details[1]);
					} else {
						if (hasHost) {
							receiver.startUdpClient(port, details[1]);
						} else
							receiver.startUdp(port);
					}
				}
			}
		}

		// Provider requests use zero minimum time and distance, so every fix is delivered and all
		// movement filtering happens in onLocationChanged.
		if (useNetwork) {
			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				boolean enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				sRes += String.format("\nNetwork Location activated : %s", enabled ? "TRUE" : "FALSE");
			} catch (Exception e) {
				Log.e("Location", "Network Location threw Exception", e);
				sRes += String.format("Network Location threw Exception %s\n", e.toString());
			}
		}

		if (useGps) {
			// enabled stays false if the request throws, so the user is then also asked to turn
			// GPS on.
			boolean enabled = false;
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				sRes += String.format("\nGPS Location activated : %s", enabled ? "TRUE" : "FALSE");
				if (debugSatellites)
					locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
			} catch (Exception e) {
				Log.e("Location", "GPS Location threw Exception", e);
				sRes += String.format("\nGPS Location threw Exception %s", e.toString());
			}
			if (!enabled)
				ScanNavActivity.showMessageById(R.string.msg_activategps,
						R.string.title_activategps);
		}

		// Tracking is set on even when no source is enabled; the summary then carries a warning.
		tracking = true;
		if (!(useNetwork | useGps | useNmea))
			sRes = sRes + "No Listener activated\nPlease check your settings";
		logMessage(sRes);

		// Schedule the reception timeout check
		scheduleTimeout();

		return true;
	}

	/**
	 * Last-resort stop if the tracker is finalized without close.
	 */
	@Override
	protected void finalize() throws Throwable {
		stopTracking();
		super.finalize();
	}

	/**
	 * Unregisters from the providers and GNSS, cancels the timer and, if tracking was on, detaches
	 * from and stops every receiver in the shared NMEA map; the boat icon is set inactive either
	 * way.
	 */
	public void stopTracking() {
		locationManager.removeUpdates(this);
		locationManager.unregisterGnssStatusCallback(gnssCallback);
		cancelTimer();

		if (tracking) {
			tracking = false;

			if (useNmea) {
				if (NmeaReceiver.instances != null) {
					// Remove listeners from all NMEA receivers
					for (NmeaReceiver r : NmeaReceiver.instances.values()) {
						r.removeListener(this);
					}
				}

				if (NmeaReceiver.instances != null) {
					// Stop all NMEA receivers
					for (NmeaReceiver r : NmeaReceiver.instances.values()) {
						r.stopListening();
					}
				}
			}
			logMessage("Location tracking stopped");
		}
		if (boat != null)
			boat.setState(GpsState.Inactive);
	}

	public MLWaypoint getWaypoint() {
		return waypoint;
	}

	/**
	 * Takes the newer of the NMEA and GPS last-known fixes, GPS winning ties, and falls back to
	 * the network provider only when both are missing.
	 */
	public Location getBestLocation() {
		Location lo = getLastKnown("NMEA");
		Location lo2 = getLastKnown(LocationManager.GPS_PROVIDER);
		if (lo == null || (lo2 != null && lo.getTime() <= lo2.getTime()))
			lo = lo2;
		if (lo == null)
			lo = getLastKnown(LocationManager.NETWORK_PROVIDER);

		return lo;
	}

	/**
	 * Does nothing unless satellite debugging is on; then it lists each satellite's ID, signal,
	 * azimuth, elevation and almanac, ephemeris and used flags. status is null for start, stop and
	 * first-fix events, so no satellites are listed.
	 */
	public void onGpsStatusChanged(int event, GnssStatus status) {

		if (debugSatellites) {
			String message;
			int maxSat = status == null ? 0 : status.getSatelliteCount();
			int ftimeMillis = timeToFirstFix;
			StringBuilder details = new StringBuilder();
			for (int s = 0; s < maxSat; s++) {
				int prn = status.getSvid(s);
				float snr = status.getCn0DbHz(s);
				float azim = status.getAzimuthDegrees(s);
				float elev = status.getElevationDegrees(s);
				boolean alm = status.hasAlmanacData(s);
				boolean eph = status.hasEphemerisData(s);
				boolean used = status.usedInFix(s);
				details.append(String.format("\nPRN=%d SNR=%.0f Azim=%.0f Elev=%.0f, alm=%s, ephe=%s  Used=%s",
						prn, snr, azim, elev, alm ? "YES" : "NO", eph ? "YES"
								: "NO", used ? "YES" : "NO"));
			}

			String eventMes;
			// First-fix and satellite updates are labelled "started", the same as the start event.
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				eventMes = "started";
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				eventMes = "stopped";
				break;
			default:
				eventMes = "unknown event";
				break;
			}

			message = String.format("Gps %s : maxsatellites=%d timetofix=%d\nSatellites status:%s", eventMes,
					maxSat, ftimeMillis, details.toString());
			logMessage(message);
		}
	}

	/**
	 * A fix counts as a move only at least interpDistance from position; nearer fixes are folded
	 * into averagePos. A move recomputes course and speed, moves position to the fix, and updates
	 * the track and views; the boat graphic follows every fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (debug) {
			String message;

			Bundle bundle = location.getExtras();
			String extraMessage = new String();
			if (bundle != null) {
				for (String key : bundle.keySet()) {
					extraMessage = extraMessage + String.format("\n\t%s = %s", key, bundle.getString(key));
				}
			}
			message = String.format("Location from %s : %s , Accuracy=%f, Bearing=%f, Extras:%s",
					location.getProvider(), GeoUtils.formatLatLon(location.getLongitude(), location.getLatitude()),
					location.getAccuracy(), location.getBearing(), extraMessage);
			logMessage(message);
		}

		boolean move = false;
		// Both timestamps are taken for every fix, so the timeout check and the filter
		// interpolation see it even when it is not a move.
		lastUpdateMillis = System.currentTimeMillis();

		locationTime = location.getTime();
		receivedAt = System.currentTimeMillis();

		lastFix.lat = location.getLatitude();
		lastFix.lon = location.getLongitude();

		LatLon p1 = lastFix;
		LatLon p2 = position;
		double dist;
		double lat1, lon1, lat2, lon2;

		lat1 = Math.toRadians(p1.lat);
		lat2 = Math.toRadians(p2.lat);
		lon1 = Math.toRadians(p1.lon);
		lon2 = Math.toRadians(p2.lon);

		double xlon = lon1 - lon2;

		double sinLat1 = Math.sin(lat1);
		double cosLat1 = Math.cos(lat1);
		double sinLat2 = Math.sin(lat2);
		double cosLat2 = Math.cos(lat2);
		double cosLat1CosLat2 = cosLat1 * cosLat2;

		// Same spherical law of cosines as updateViews, giving nautical miles from the last
		// accepted position to this fix.
		dist = 60 * 180 / Math.PI * Math.acos(cosLat1CosLat2 * Math.cos(xlon) + sinLat1 * sinLat2);

		if (Double.isNaN(dist)) {
			Log.e("GCMilesDistanceLL", "Warning: Not a number!!");
			dist = 0;
		}

		// Incremental mean: with 3 fixes averaged, a new one makes each coordinate (mean·3 + new)
		// / 4.
		if (dist < interpDistance) {
			// No significative move, need to wait
			averagePos.lon = (averagePos.lon * fixCount + lastFix.lon) / (fixCount + 1);
			averagePos.lat = (averagePos.lat * fixCount + lastFix.lat) / (fixCount + 1);
			fixCount++;
		} else {
			// Move detected
			move = true;
			// The first move takes the provider's own bearing and speed, converted from m/s to
			// knots: 2 m/s · 3600 / 1852 ≈ 3.89 kn. Later moves take the bearing from the previous
			// move's average to the average of the fixes since, which does not yet include this
			// fix.
			if (lastFixTime == 0) {
				// First fix, because lastfixTime is initially 0
				bearing = location.getBearing();
				// Convert m/s to NM/h
				speed = (double) location.getSpeed() * 60 * 60 / 1852; // speed knots
			} else {
				// Fix with move from last Fix
				bearing = GeoUtils.bearing(referencePos, averagePos);
				// interpolate direction
				double interp = applyFilter(bearingFilter, bearing);

				if (interp != Double.NaN) {
					// Normalize to (0, 360]
					interp = (interp % 360);
					// Example: -10 % 360 is -10, plus 360 gives 350; 720 % 360 is 0, which becomes
					// 360.
					if (interp < 0)
						interp += 360;
					if (interp == 0)
						interp = 360;
				}
				bearing = (interp);

				// Convert NM per second into NM/h
				double deltaT = (location.getTime() - lastFixTime) / 1000.0;
				// deltaT is in seconds since the previous move's fix; 0.01 NM over 6 s gives 0.01
				// / 6 · 3600 = 6 kn. A zero or negative interval keeps the old speed.
				if (deltaT > 0) {
					speed = dist / deltaT * 60 * 60; // speed knots
					// interpolate speed
					speed = applyFilter(speedFilter, speed);
				}
			}
			// lastFixTime advances only on moves, so speed covers the whole interval since the
			// previous move.
			lastFixTime = location.getTime();

			// Reset
			referencePos.copyFrom(averagePos);
			// The old average becomes the reference, and both position and the new average restart
			// at this fix.
			position.copyFrom(lastFix);
			averagePos.copyFrom(lastFix);
			fixCount = 1;
			fixTotal++;
		}
		if (boat != null) {
			boat.setPosition(location.getLongitude(), location.getLatitude(), bearing);
			String provider = location.getProvider();
			// GPS and NMEA fixes mark the boat Ok; fixes from any other provider, such as network,
			// mark it Network.
			if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals("NMEA"))
				boat.setState(GpsState.Ok);
			else
				boat.setState(GpsState.Network);
		}
		if (move) {
			if (track != null) {
				// The Location is changed in place before going to the track: smoothed bearing,
				// speed back in m/s (6 kn ≈ 3.09 m/s), and averagePos, which was just reset to
				// this fix.
				location.setBearing((float) bearing);
				// convert knots to meters per second
				location.setSpeed((float) (speed * 1852f / (60 * 60)));
				location.setLatitude(averagePos.lat);
				location.setLongitude(averagePos.lon);
				track.addLocation(location);
			}

			if (sogView != null)
				sogView.setValue(speed);
			if (cogView != null)
				cogView.setValue(bearing);

			updateViews();
		}
	}

	/**
	 * Only GPS and NMEA affect the boat icon; another provider being disabled is only logged.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		logMessage(String.format("Provider %s disabled", provider));
		if (boat != null &&
				(provider.equals(LocationManager.GPS_PROVIDER) || provider.equals("NMEA"))) {
			boat.setState(GpsState.NoReception);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		logMessage(String.format("Provider %s enabled", provider));
	}

	/**
	 * With status debugging on, each extra is logged with its runtime class. For GPS or NMEA,
	 * AVAILABLE sets the boat Ok and any other status sets NoReception.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (debugStatus) {
			String message = String.format("Status of %s changed: %d", provider, status);
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					String clName = value.getClass().toString();
					String v = " (" + clName + ") : " + value.toString();

					message = message + String.format("\n\t%s = %s", key, v);
				}
			}
			logMessage(message);
		}

		if (boat != null &&
				(provider.equals(LocationManager.GPS_PROVIDER) || provider.equals("NMEA"))) {
			if (status == LocationProvider.AVAILABLE)
				boat.setState(GpsState.Ok);
			else
				boat.setState(GpsState.NoReception);
		}
	}

	public boolean isTracking() {
		return tracking;
	}

	public boolean hasTarget() {
		return waypoint != null || fallbackTarget != null;
	}

	/**
	 * startTracking rereads every preference, so this applies changed settings; it does nothing
	 * while tracking is off.
	 */
	public void restartTracking() {
		if (tracking) {
			stopTracking();
			startTracking();
		}
	}

	/**
	 * After starting or stopping, tracking is set to the requested value, even if no source could
	 * be enabled.
	 */
	public void setTracking(boolean checked) {
		if (checked)
			startTracking();
		else
			stopTracking();
		tracking = checked;
	}

	public void setBtwView(RepetitorView v) {
		btwView = v;
		if (v != null) {
			btwView.setType(ReportType.REPTYPE_BTW);
			updateViews();
		}
	}

	public void setCogView(RepetitorView v) {
		cogView = v;
		if (cogView != null) {
			cogView.setType(ReportType.REPTYPE_COG);
			cogView.setValue(bearing);
		}
	}

	/**
	 * updateViews does not touch depth; the view gets its value only when onDepthChanged delivers
	 * one.
	 */
	public void setDepthView(RepetitorView v) {
		depthView = v;
		if (depthView != null) {
			depthView.setType(ReportType.REPTYPE_DPT);
			updateViews();
		}
	}

	public void setDtwView(RepetitorView v) {
		dtwView = v;
		if (v != null) {
			dtwView.setType(ReportType.REPTYPE_DTW);
			updateViews();
		}
	}

	/**
	 * Also makes the waypoint the globally selected one and refreshes the navigation views at
	 * once; null falls back to fallbackTarget, if set.
	 */
	public void setWaypoint(MLWaypoint wp) {
		waypoint = wp;
		MLWaypoint.setSelected(wp);
		updateViews();
	}

	public void setEtaView(RepetitorView v) {
		etaView = v;
		if (v != null) {
			etaView.setType(ReportType.REPTYPE_ETA);
			updateViews();
		}
	}

}
