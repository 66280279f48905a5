/*
 * Gives each app-level Robolectric test a fresh start. Before each test, a table of static fields
 * is reset by reflection and the default uncaught exception handler is saved. Storage, location,
 * phone-state and Bluetooth-admin permissions are then granted. After each test, the activity is
 * paused, stopped and destroyed if it is still alive, and the saved handler is restored.
 * Subclasses call startApp to build ScanNavActivity. They use idle and eventually to let
 * main-looper tasks and the app's background threads finish.
 */
package com.valsania.scannav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the tests that run the app from its start: the statics that outlive an
 * activity in one JVM are reset, the runtime permissions granted, and ScanNavActivity built as
 * the host builds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Static fields reset before each test: class name, field name, value. */
	private static final Object[][] STATICS = {
		{ "com.valsania.scannav.ScanNavActivity", "instance", null },
		{ "com.valsania.scannav.ScanNavActivity", "initialized", false },
		{ "com.valsania.scannav.ScanNavActivity", "mainGroup", null },
		{ "com.valsania.scannav.ScanNavActivity", "foregroundActivity", null },
		{ "com.valsania.scannav.ScanNavActivity", "currentTrack", null },
		{ "com.valsania.scannav.ScanNavActivity", "lastTrack", null },
		{ "com.valsania.scannav.ScanNavActivity", "trackCreationBlocked", false },
		{ "com.valsania.scannav.ScanNavActivity", "longitude", -1.168 },
		{ "com.valsania.scannav.ScanNavActivity", "latitude", 46.147 },
		{ "com.valsania.scannav.ScanNavActivity", "scale", 0f },
		{ "com.valsania.scannav.MLPreferences", "baseDir", null },
		{ "com.valsania.scannav.MLPreferences", "filesDir", null },
		{ "com.valsania.scannav.MLPreferences", "internalFilesPath", null },
		{ "com.valsania.scannav.MLPreferences", "defaultLayer", null },
		{ "com.valsania.scannav.WaypointDialog", "hasLastSettings", false },
		{ "com.valsania.scannav.WaypointDialog", "lastSymbol", null },
		{ "com.valsania.scannav.WaypointDialog", "lastMinScale", 300000 },
		{ "com.valsania.scannav.WaypointDialog", "lastUseMinMaxScale", false },
		{ "com.valsania.scannav.geo.ErrorReporter", "instance", null },
		{ "com.valsania.scannav.geo.DisplayScale", "instance", null },
		{ "com.valsania.scannav.graphics.IconRegistry", "instance", null },
		{ "com.valsania.scannav.graphics.MLChart", "pendingErrors", "" },
		{ "com.valsania.scannav.graphics.MLWaypoint", "selected", null },
		{ "com.valsania.scannav.widgets.ProgressContainer", "instance", null },
		{ "com.valsania.scannav.charts.ChartDownloadManager", "instance", null },
		{ "com.valsania.scannav.charts.ChartPackRegistry", "instance", null },
		{ "com.valsania.scannav.charts.ChartManager", "priority", 0 },
		{ "com.valsania.scannav.charts.ChartManager", "priorityScale", 1f },
		{ "com.valsania.scannav.charts.ChartManager", "debugLogging", false },
		{ "com.valsania.scannav.nmea.NmeaReceiver", "instances", null },
		{ "com.valsania.scannav.nmea.WifiNmeaTalker", "registry", null },
	};

	/**
	 * Null until startApp runs; stopApp uses it to tear down the activity the test built.
	 */
	protected ActivityController<ScanNavActivity> controller;
	/**
	 * Lets stopApp restore the default handler, so a handler installed during one test does not
	 * stay in place for the next.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void resetApp() throws Exception {
		for (Object[] s : STATICS) {
			// A renamed or removed class or field fails every test here with a reflection
			// exception before the app starts.
			Field f = Class.forName((String) s[0]).getDeclaredField((String) s[1]);
			// Needed for private fields; a static field takes a null target in set.
			f.setAccessible(true);
			// Values are boxed. Widening is allowed, but a value that would need narrowing, such
			// as a Double for a float field, makes set throw IllegalArgumentException.
			f.set(null, s[2]);
		}
		// Captured before startApp, so the handler put back is the one that was default when the
		// test began.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN);
	}

	@After
	public void stopApp() {
		// Skipped when no activity was started or the test already destroyed it.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	/** Starts ScanNavActivity from its launcher entry and runs the main looper for a while. */
	protected ScanNavActivity startApp() {
		// setup() takes the activity through create, start, post-create, resume and visible in
		// order.
		controller = Robolectric.buildActivity(ScanNavActivity.class).setup();
		// 1500 ms of looper time lets delayed posts from start-up run before the test acts.
		idle(1500);
		return controller.get();
	}

	/**
	 * Runs the main looper and lets the app's own threads work until the condition holds, for at
	 * most 15 s of real time. Returns whether it holds.
	 */
	protected static boolean eventually(BooleanSupplier condition) {
		// The deadline uses the wall clock, not the looper's clock, because the app's own threads
		// run in real time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each round advances the looper 20 ms, so delayed posts keep coming due even while
			// the condition is still false.
			idle(20);
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// Gives the background threads real time between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for the given time, so that delayed posts are carried out. */
	protected static void idle(long millis) {
		// Advances the paused main looper's clock and runs every task that falls due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
