/*
 * Drives the settings screen, MLPreferences, as a user would and checks what is stored and what
 * the main activity applies afterwards. The first test opens the screen for result from the main
 * menu and changes check boxes, sliders, the library lists and the charts folder, then returns and
 * reads private fields of the activity by reflection. The second checks that each key has a widget
 * storing the type the code reads back. The third pins down the slider's clamping, stepping and
 * refusal handling. The helpers find rows through the screen list's adapter, so only rows that
 * list shows can be clicked.
 */
package com.valsania.scannav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valsania.scannav.widgets.FileDialog;
import com.valsania.scannav.widgets.FixedMultiSelectListPreference;
import com.valsania.scannav.widgets.SeekBarPreference;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SettingsTest extends AppTestBase {

	@Test
	public void changesOnTheSettingsScreenAreStoredWithTheirTypeAndAppliedOnReturn() throws Exception {
		ScanNavActivity app = startApp();
		File charts = new File(MLPreferences.getDefaultChartsDir());
		// Two fresh library folders give the library lists entries; mkdirs is false when a folder
		// already exists, so both must be new.
		assertTrue(new File(charts, "Atlantic").mkdirs() && new File(charts, "Channel").mkdirs());
		// Location is started from the GPS dialog's neutral button; with network positioning still
		// off, no network-provider listener exists, which is the state the last check compares
		// against after the toggle.
		shadowOf(app).clickMenuItem(R.id.action_gps);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(100);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertEquals(View.VISIBLE, app.findViewById(R.id.repCOG).getVisibility());
		shadowOf(app).clickMenuItem(R.id.action_preferences);
		// The screen was opened for result; this same intent is later used to hand the result back
		// to the main activity.
		Intent toScreen = shadowOf(app).getNextStartedActivityForResult().intent;
		MLPreferences screen = Robolectric.buildActivity(MLPreferences.class, toScreen).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		click(screen, "pref_showclock");
		click(screen, "prefloc_usenetwork");
		click(screen, "rep_cog");
		// Progress is offset by the minimum: 100 + 50 is stored as 150, which later shows as a
		// symbol scale of 1.5.
		drag(screen, "pref_symbolsize", 100); // min 50
		drag(screen, "autosave", 10); // min 0

		click(screen, "pref_chartliblist");
		AlertDialog libs = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView libList = libs.getListView();
		assertEquals("Channel", libList.getAdapter().getItem(1).toString());
		// Only Channel ends up stored, so neither library was checked before this toggle.
		libList.performItemClick(libList.getAdapter().getView(1, null, libList), 1, 1);
		libs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);

		click(screen, "pref_chartlib");
		ListView libChoice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The single-choice list offers Atlantic at position 0 although only Channel is in the
		// checked set; the choice is stored and shown as the summary.
		libChoice.performItemClick(libChoice.getAdapter().getView(0, null, libChoice), 0, 0);
		idle(100);
		assertEquals("Atlantic", prefs.getString("pref_chartlib", null));
		assertEquals("Atlantic", screen.findPreference("pref_chartlib").getSummary());

		click(screen, "pref_chartsdir");
		// A browser that ends with no result intent leaves the charts folder as it was.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		click(screen, "pref_chartsdir");
		Intent toBrowser = shadowOf(screen).getNextStartedActivityForResult().intent;
		FileDialog browser = Robolectric.buildActivity(FileDialog.class, toBrowser).setup().get();
		File picked = new File(charts.getParentFile(), "MoreCharts");
		assertTrue(picked.mkdir());
		// The browser's rows are maps; going up with "../" reaches the charts folder's parent,
		// where MoreCharts lies.
		clickRow(browser, "../");
		clickRow(browser, "MoreCharts");
		browser.findViewById(R.id.fdButtonSelect).performClick();
		// Robolectric does not deliver the browser's result by itself, so it is forwarded to the
		// screen here.
		shadowOf(screen).receiveResult(toBrowser, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

		assertTrue(prefs.getBoolean("pref_showclock", false));
		assertFalse(prefs.getBoolean("rep_cog", true));
		assertEquals(150, prefs.getInt("pref_symbolsize", 0));
		assertEquals(10, prefs.getInt("autosave", 0));
		assertEquals(Collections.singleton("Channel"), prefs.getStringSet("pref_chartliblist", null));
		assertEquals(picked.getPath(), prefs.getString("pref_chartsdir", null));

		screen.finish();
		// The result code is RESULT_CANCELED, yet the settings still apply, so the main activity
		// rereads them whatever the result.
		shadowOf(app).receiveResult(toScreen, Activity.RESULT_CANCELED, null);
		idle(100);
		assertEquals(View.VISIBLE, app.findViewById(R.id.analogClock1).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.repCOG).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.repSOG).getVisibility());
		// scale is a static field, read with a null instance; 150 % becomes 1.5.
		assertEquals(1.5f, (Float) field(com.valsania.scannav.graphics.MLWaypoint.class, null, "scale"), 0f);
		assertEquals(10, field(ScanNavActivity.class, app, "autosaveMinutes"));
		assertEquals(Collections.singleton("Channel"), field(ScanNavActivity.class, app, "chartLibraries"));
		assertEquals(picked.getPath(), field(ScanNavActivity.class, app, "chartsDir"));
		// Turning prefloc_usenetwork on registered a network-provider listener on return.
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void screenHoldsEveryKeyTheCodeReadsWithAWidgetThatStoresTheTypeReadBack() {
		ScanNavActivity app = startApp();
		// A stored value gives the summary check below a known text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefloc_wifiport", "TCP10110:127.0.0.1").commit();
		MLPreferences screen = Robolectric.buildActivity(MLPreferences.class).setup().get();
		String[] booleans = { "pref_reloadchartlib", "pref_antialias", "pref_showactionbar", "pref_showframes",
				"pref_showcoverage", "pref_showclock", "pref_showlistobj", "prefloc_centerboat", "pref_rotationactive",
				"pref_showdisplays", "rep_cog", "rep_sog", "rep_vmg", "rep_btw", "rep_dtw", "rep_xte", "rep_ete", "rep_eta",
				"rep_dpt", "prefloc_usegps", "prefloc_usenetwork", "prefloc_usenmea", "prefloc_debug",
				"prefloc_debugsatellites", "prefloc_debugstatus", "debug_showloadedcharts" };
		String[] ints = { "pref_chartspriority", "pref_memorycache", "pref_symbolsize", "autosave", "displaysscale",
				"prefloc_distinterp", "interpol_time" };
		String[] texts = { "prefloc_wifiport", "prefnmeaout_wifiport", "pref_licenceserver", "pref_chartserver",
				"pref_packlistserver" };
		// Read after the screen is built: each key must already hold a value of its type, so a key
		// with nothing stored fails too.
		java.util.Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(app).getAll();
		for (String key : booleans)
			assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference && stored.get(key) instanceof Boolean);
		for (String key : ints)
			assertTrue(key, screen.findPreference(key) instanceof SeekBarPreference && stored.get(key) instanceof Integer);
		for (String key : texts)
			assertTrue(key, screen.findPreference(key) instanceof EditTextPreference && stored.get(key) instanceof String);
		assertTrue(screen.findPreference("pref_chartliblist") instanceof FixedMultiSelectListPreference);
		assertTrue(screen.findPreference("pref_chartlib") instanceof ListPreference);
		assertEquals(MLPreferences.getDefaultChartsDir(), screen.findPreference("pref_chartsdir").getSummary());
		assertEquals("TCP10110:127.0.0.1", screen.findPreference("prefloc_wifiport").getSummary());
		// The NMEA address stays disabled until prefloc_usenmea is checked, and it starts
		// unchecked here.
		assertFalse(screen.findPreference("prefloc_wifiport").isEnabled());
		click(screen, "prefloc_usenmea");
		assertTrue(screen.findPreference("prefloc_wifiport").isEnabled());

		String[][] units = { { "pref_memorycache", app.getString(R.string.pref_memorycache_unitsR) },
				{ "prefloc_distinterp", app.getString(R.string.pref_distinterp_unitsR) },
				{ "displaysscale", app.getString(R.string.pref_displaysscale_unitsR) },
				{ "autosave", app.getString(R.string.pref_autosave_unit) }, { "pref_symbolsize", "%" } };
		for (String[] u : units)
			assertEquals(u[1], ((TextView) row(screen, u[0]).findViewById(R.id.seekBarPrefUnitsRight)).getText().toString());
	}

	@Test
	public void seekBarKeepsItsValueWithinBoundsOnIntervalStepsAndOnlyWhenTheChangeIsAccepted() {
		ScanNavActivity app = startApp();
		MLPreferences screen = Robolectric.buildActivity(MLPreferences.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SeekBarPreference priority = (SeekBarPreference) screen.findPreference("pref_chartspriority"); // -50..50 by 5
		View row = row(screen, "pref_chartspriority");
		SeekBar bar = row.findViewById(R.id.seekBar);
		// The bar spans the range -50..50 as 0..100, so progress 50 means value 0.
		assertEquals(100, bar.getMax());
		assertEquals(50, bar.getProgress());

		// 73 - 50 = 23, snapped to the step of 5 and stored as 25.
		drag(screen, "pref_chartspriority", 73);
		assertEquals(25, prefs.getInt("pref_chartspriority", 0));
		// Out-of-range progress is clamped: 130 - 50 = 80 stores 50, and -20 - 50 = -70 stores
		// -50.
		priority.onProgressChanged(bar, 130, true);
		assertEquals(50, prefs.getInt("pref_chartspriority", 0));
		priority.onProgressChanged(bar, -20, true);
		assertEquals(-50, prefs.getInt("pref_chartspriority", 0));
		// A change not made by the user is ignored.
		priority.onProgressChanged(bar, 40, false);
		assertEquals(-50, prefs.getInt("pref_chartspriority", 0));

		// A listener that refuses the change keeps the stored value and moves the bar back to it:
		// -50 + 50 gives progress 0, on this bar and on a row built afresh.
		priority.setOnPreferenceChangeListener((p, v) -> false);
		bar.setProgress(70);
		priority.onProgressChanged(bar, 70, true);
		assertEquals(-50, prefs.getInt("pref_chartspriority", 0));
		assertEquals(0, bar.getProgress());
		assertEquals(0, ((SeekBar) row(screen, "pref_chartspriority").findViewById(R.id.seekBar)).getProgress());
	}

	/** Clicks the row of the preference with this key in the screen's list, as a user's tap does. */
	private static void click(MLPreferences screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		// Walks the adapter for the Preference with this key and clicks its freshly built row;
		// idle(10) lets work posted by the click run, and no match throws.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle(10);
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/** The row view of the preference with this key, as the screen's list builds it. */
	private static View row(MLPreferences screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matched by identity with findPreference, and built with no view to reuse, so the row
			// shows the current state.
			if (adapter.getItem(i) == screen.findPreference(key))
				return adapter.getView(i, null, list);
		}
		throw new AssertionError("no row for " + key);
	}

	/** Moves the slider of the SeekBarPreference with this key to the position, as a user's drag does. */
	private static void drag(MLPreferences screen, String key, int progress) {
		SeekBar bar = row(screen, key).findViewById(R.id.seekBar);
		// Calls ProgressBar's hidden setProgressInternal with fromUser true and no animation, as a
		// drag does; a plain setProgress reports fromUser false, which the preference ignores.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
	}

	/** Taps the row of the folder browser's list that shows this name. */
	private static void clickRow(FileDialog browser, String name) {
		ListView list = browser.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is a map of shown values; a row matches when any value equals the name.
			if (((java.util.Map<?, ?>) list.getAdapter().getItem(i)).containsValue(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * A null instance reads a static field, as for MLWaypoint.scale.
	 */
	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
