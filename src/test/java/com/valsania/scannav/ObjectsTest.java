/*
 * Drives the map-object features of ScanNavActivity through Robolectric. Each test calls start(),
 * which fills the app and map fields, then feeds the map synthetic touch gestures, menu clicks and
 * dialog button presses, and checks the waypoints, routes and tracks that collectLayers returns.
 * The gesture helpers time every event against SystemClock and idle between steps, so hold length
 * and move speed decide whether a press acts as a tap, a drag, a long press or a fling. The
 * objects-list tests also share the list field, which startWithObjectsAndPanel sets, and read its
 * adapter and ListView directly.
 */
package com.valsania.scannav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLRoute;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.MLWaypoint;
import com.valsania.scannav.graphics.NavItem;
import com.valsania.scannav.graphics.TrackPoint;
import com.valsania.scannav.widgets.ThreeStateCheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The waypoint and route tools, the object dialogs, the objects list and the layers dialog. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectsTest extends AppTestBase {

	/**
	 * Set by start(); every helper that touches the map or activity needs start() to have run
	 * first.
	 */
	private ScanNavActivity app;
	private ScanNavView map;

	private void start() {
		app = startApp();
		// A prompt shown at launch is closed so each test begins on the bare map.
		Dialog prompt = ShadowDialog.getLatestDialog();
		if (prompt != null)
			prompt.dismiss();
		map = app.findViewById(R.id.scanNavView);
	}

	private void send(int action, long down, float x, float y) {
		// Every event of one gesture carries the same down time, and its event time is now, so the
		// map sees real elapsed durations.
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A press held for holdMs, moved to (x1,y1) in steps of stepMs, then lifted. */
	private void gesture(float x0, float y0, long holdMs, float x1, float y1, int steps, long stepMs) {
		// Example: gesture(200,300,150,150,80,5,60) holds 150 ms, then sends moves at (190,256),
		// (180,212) and so on every 60 ms up to (150,80). A tap is the zero-step case, a down and
		// an up at the same point. The closing idle(400) lets delayed work, such as a dialog
		// opening on lift, run before the caller asserts.
		long t = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, t, x0, y0);
		idle(holdMs);
		for (int i = 1; i <= steps; i++) {
			idle(stepMs);
			send(MotionEvent.ACTION_MOVE, t, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		send(MotionEvent.ACTION_UP, t, x1, y1);
		idle(400);
	}

	private void tap(float x, float y) {
		gesture(x, y, 150, x, y, 0, 0);
	}

	/** Adds an object and has the map take it in, as its settle does. */
	private void add(MLGraphics g) {
		app.addGraphic(g);
		// The update is posted, so the short idle lets it run before the map is queried.
		map.postGroupUpdate();
		idle(50);
	}

	private double[] geoAt(float x, float y) {
		// A synthetic down event at the pixel is enough for geoPosition; index 0 is read as
		// longitude and index 1 as latitude.
		return map.geoPosition(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private static void assertAt(double[] geo, MLWaypoint wp) {
		// A tolerance of 1e-6 degrees allows only rounding, not a shifted point.
		assertEquals(geo[0], wp.toCoordinates().lon, 1e-6);
		assertEquals(geo[1], wp.toCoordinates().lat, 1e-6);
	}

	private static ArrayList<MLGraphics> all(Class<?> type) {
		// A fresh list on each call, so sizes reflect the state at that moment.
		ArrayList<MLGraphics> list = new ArrayList<>();
		ScanNavActivity.collectLayers(type, list);
		return list;
	}

	private static AlertDialog latest() {
		// Throws ClassCastException if the newest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void setText(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static void press(AlertDialog d, int which) {
		// The idle lets the click handler and any dialog it opens finish.
		d.getButton(which).performClick();
		idle(100);
	}

	@Test
	public void waypointToolCreatesEditsMovesAndDeletesWaypoints() {
		start();
		// The default layer is set before the tool runs so that new waypoints take "Marks" as
		// their class.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deflayer", "Marks").commit();
		app.findViewById(R.id.tool_waypoint).performClick();
		// In waypoint mode a tap creates a waypoint under the finger and opens its WaypointDialog.
		tap(100, 150);
		ArrayList<MLGraphics> wps = all(MLWaypoint.class);
		assertEquals(1, wps.size());
		MLWaypoint wp1 = (MLWaypoint) wps.get(0);
		assertEquals("WP01", wp1.getName());
		assertEquals("Marks", wp1.getClassName());
		assertAt(geoAt(100, 150), wp1);

		AlertDialog d = latest();
		assertTrue(d instanceof WaypointDialog);
		setText(d, R.id.edname, "Buoy");
		setText(d, R.id.edcomments, "green");
		setText(d, R.id.edclassname, "Nav");
		setText(d, R.id.edminscale, "50000");
		((CheckBox) d.findViewById(R.id.useminmaxscale)).setChecked(true);
		((CheckBox) d.findViewById(R.id.visible)).setChecked(false);
		Spinner symbols = d.findViewById(R.id.spsymbol);
		// The symbol is looked up by its label, so the test does not depend on the order of the
		// spinner entries.
		int anchor = ((ArrayAdapter) symbols.getAdapter()).getPosition("Ancre");
		symbols.setSelection(anchor);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Buoy", wp1.getName());
		assertEquals("green", wp1.getComment());
		assertEquals("Nav", wp1.getClassName());
		assertEquals("Ancre", wp1.getSymbol());
		assertEquals(50000, wp1.getMinScale());
		assertTrue(wp1.isMinMaxScaleActive());
		assertFalse(wp1.isEnabled());

		// A second waypoint takes the last dialog settings and the default layer.
		tap(200, 300);
		// Index 1 relies on creation order, since the list holds wp1 first.
		MLWaypoint wp2 = (MLWaypoint) all(MLWaypoint.class).get(1);
		assertEquals("WP02", wp2.getName());
		assertEquals("Ancre", wp2.getSymbol());
		assertEquals(50000, wp2.getMinScale());
		assertEquals("Marks", wp2.getClassName());
		// Cancel closes the new waypoint's dialog without changing the waypoint.
		press(latest(), AlertDialog.BUTTON_NEGATIVE);

		// Dragging moves the picked waypoint; the dialog opens on lifting.
		gesture(200, 300, 150, 150, 80, 5, 60);
		// The slow move, 220 px over five 60 ms steps after a 150 ms hold, counts as a drag.
		assertAt(geoAt(150, 80), wp2);
		assertSame(wp2, ((WaypointDialog) latest()).getWaypoint());
		press(latest(), AlertDialog.BUTTON_NEGATIVE);

		// A fast fling deletes it, and no dialog opens.
		Dialog before = latest();
		// By contrast, 340 px in six 5 ms steps is fast enough to count as a fling.
		gesture(150, 80, 110, 150, 420, 6, 5);
		assertEquals(1, all(MLWaypoint.class).size());
		// The same dialog object still being the latest shows that no new dialog opened.
		assertSame(before, latest());

		// Delete in the dialog removes the waypoint.
		tap(250, 200);
		assertEquals(2, all(MLWaypoint.class).size());
		// The neutral button is Delete; only the new waypoint goes, and wp1 stays.
		press(latest(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, all(MLWaypoint.class).size());
		assertSame(wp1, all(MLWaypoint.class).get(0));
	}

	@Test
	public void queryToolTapOpensTheDialogAndLongPressSetsTheTarget() {
		start();
		// The GPS button opens a dialog that is confirmed before the object is added, and
		// idle(500) lets what it starts settle.
		app.findViewById(R.id.but_gps).performClick();
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		idle(500);
		// Placed at the geo position under pixel (160,200), so a tap there picks it.
		MLWaypoint wp = new MLWaypoint("Rock", geoAt(160, 200)[0], geoAt(160, 200)[1]);
		add(wp);
		app.findViewById(R.id.tool_select).performClick();
		tap(160, 200);
		AlertDialog d = latest();
		assertTrue(d instanceof WaypointDialog);
		assertSame(wp, ((WaypointDialog) d).getWaypoint());
		// A null key listener means the name field is read-only when the dialog opens from the
		// select tool.
		assertNull(((EditText) d.findViewById(R.id.edname)).getKeyListener());
		d.dismiss();
		// A 700 ms hold without movement is a long press, which sets the waypoint as the selected
		// target.
		gesture(160, 200, 700, 160, 200, 0, 0);
		assertSame(wp, MLWaypoint.getSelected());
	}

	@Test
	public void routeToolDrawsARouteAndItsDialogEditsIt() {
		start();
		// The route tool adds one point per tap; the three taps make a three-point route.
		shadowOf(app).clickMenuItem(R.id.tool_addroute);
		tap(260, 300);
		tap(260, 100);
		tap(60, 100);
		assertEquals(1, all(MLRoute.class).size());
		MLRoute route = (MLRoute) all(MLRoute.class).get(0);
		assertEquals("RTE01", route.getName());
		assertEquals(3, route.getWaypointCount());
		MLWaypoint third = (MLWaypoint) route.getWaypoints().get(2);
		assertAt(geoAt(60, 100), third);
		// Even with only a 30 ms hold, pressing an existing route point and moving drags that
		// point.
		gesture(60, 100, 30, 60, 160, 5, 40);
		assertAt(geoAt(60, 160), third);
		// A long press on the first point opens the route's dialog.
		gesture(260, 300, 700, 260, 300, 0, 0);

		AlertDialog d = latest();
		assertTrue(d instanceof RouteDialog);
		assertEquals("3 points", ((TextView) d.findViewById(R.id.labnbpoints)).getText().toString());
		assertEquals(String.format("Dist. totale:%1.02fNM", route.getLength()),
				((TextView) d.findViewById(R.id.labtotaldist)).getText().toString());
		ListView legs = d.findViewById(R.id.listwp);
		// Row 1 describes the leg from (260,300) straight up to (260,100).
		String leg = ((TextView) legs.getAdapter().getView(1, null, legs).findViewById(R.id.position)).getText().toString();
		// One minute of latitude is one nautical mile, so degrees times 60 gives NM; for example
		// 0.5° gives 30 NM. The leg keeps the same x, so its course is due north, 000°.
		double northNm = (geoAt(260, 100)[1] - geoAt(260, 300)[1]) * 60;
		assertTrue(leg, leg.startsWith(String.format("% 2.02fNM | 000° |", northNm)));
		// The comment folds away and back.
		d.findViewById(R.id.buthidecomment).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.edcomments).getVisibility());
		d.findViewById(R.id.labcomment).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.edcomments).getVisibility());
		// A colour from the picker, a new name, class and width; then OK.
		d.findViewById(R.id.butcolor).performClick();
		// The colour picker opens over the route dialog and becomes the latest dialog.
		Dialog picker = ShadowDialog.getLatestDialog();
		// The first EditText in the picker is taken as the hex field, and the button labelled
		// "New" applies it.
		EditText hex = find(picker.getWindow().getDecorView(), EditText.class, null);
		hex.setText("0000ff");
		find(picker.getWindow().getDecorView(), Button.class, "New").performClick();
		setText(d, R.id.edname, "Crossing");
		setText(d, R.id.edclassname, "Plans");
		setText(d, R.id.edcomments, "by night");
		setText(d, R.id.brushwidth, "6");
		((CheckBox) d.findViewById(R.id.visible)).setChecked(false);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Crossing", route.getName());
		assertEquals("Plans", route.getClassName());
		assertEquals("by night", route.getComment());
		// The six hex digits "0000ff" give opaque blue, so the alpha byte reads ff.
		assertEquals(0xff0000ff, route.getColor());
		assertEquals(6f, route.getWidth(), 0);
		assertFalse(route.isEnabled());

		// A bad width is refused, without a crash.
		AlertDialog again = (AlertDialog) route.createDialog(null, true);
		again.show();
		setText(again, R.id.brushwidth, "wide");
		// OK with a width that is not a number leaves the width at 6.
		press(again, AlertDialog.BUTTON_POSITIVE);
		assertEquals(6f, route.getWidth(), 0);
	}

	@Test
	public void trackDialogShowsPointsAndRefusesABadWidth() {
		start();
		MLTrack track = new MLTrack("Sunday");
		// A fixed start time in milliseconds; the second point comes 3600000 ms, one hour, later.
		long t0 = 1700000000000L;
		track.addPoint(new TrackPoint(-1.2, 46.1, t0));
		track.addPoint(new TrackPoint(-1.2, 46.2, t0 + 3600000));
		app.addGraphic(track);
		AlertDialog d = (AlertDialog) track.createDialog(null, true);
		d.show();
		ListView points = d.findViewById(R.id.listwp);
		assertEquals(2, points.getAdapter().getCount());
		String row = ((TextView) points.getAdapter().getView(1, null, points).findViewById(R.id.cogsog)).getText().toString();
		// 0.1 degree north in one hour: 6 knots, course 000.
		assertEquals("COG:000   SOG:6.0", row);
		float width = track.getWidth();
		// An empty width makes OK refuse the whole edit, so the new name is not kept either.
		setText(d, R.id.brushwidth, "");
		setText(d, R.id.edname, "Monday");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(width, track.getWidth(), 0);
		assertEquals("Sunday", track.getName());
		d = (AlertDialog) track.createDialog(null, true);
		d.show();
		// With a valid width, the same edit goes through and both values change.
		setText(d, R.id.brushwidth, "9");
		setText(d, R.id.edname, "Monday");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(9f, track.getWidth(), 0);
		assertEquals("Monday", track.getName());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type, String text) {
		// Depth-first; a null text matches any view of the type. A non-null text casts to
		// TextView, so it may only be used with TextView types.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Filled by startWithObjectsAndPanel; the list helpers below need it set.
	 */
	private ObjectsListFragment list;

	/** Alpha and Beta (off screen) waypoints, the route Gamma and the track Delta; the panel shown. */
	private void startWithObjectsAndPanel() {
		start();
		// Alpha sits at pixel (100,100) and so is on screen; Beta at lon 20, lat 60 lies outside
		// the view.
		add(new MLWaypoint("Alpha", geoAt(100, 100)[0], geoAt(100, 100)[1]));
		add(new MLWaypoint("Beta", 20, 60));
		MLRoute route = new MLRoute("Gamma");
		route.addWaypoint(new MLWaypoint("G1", geoAt(40, 60)[0], geoAt(40, 60)[1]));
		route.addWaypoint(new MLWaypoint("G2", geoAt(160, 140)[0], geoAt(160, 140)[1]));
		add(route);
		MLTrack track = new MLTrack("Delta");
		track.addPoint(new TrackPoint(geoAt(200, 80)[0], geoAt(200, 80)[1], 0));
		track.addPoint(new TrackPoint(geoAt(250, 120)[0], geoAt(250, 120)[1], 60000));
		add(track);
		// The idle lets the fragment show before it is looked up.
		shadowOf(app).clickMenuItem(R.id.action_showwplist);
		idle(100);
		list = (ObjectsListFragment) app.getSupportFragmentManager().findFragmentById(R.id.objs_fragment);
		assertFalse(list.isHidden());
		// Starts from the show-all filter so every test sees all four objects.
		objMenu(R.id.objmenu_showall);
	}

	/** Taps an item of the panel's popup menu. */
	private MenuItem objMenu(int id) {
		list.getView().findViewById(R.id.list_butmenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(id);
		// A disabled item is returned without being clicked, so callers can check its state; the
		// popup is closed either way.
		if (item.isEnabled())
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		popup.dismiss();
		idle(50);
		return item;
	}

	private String rows() {
		return names(false);
	}

	private String checked() {
		return names(true);
	}

	private String names(boolean checkedOnly) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.adapter.getCount(); i++)
			if (!checkedOnly || list.listView.isItemChecked(i))
				names.append(((NavItem) list.adapter.getItem(i)).getName()).append(' ');
		// Names are joined by single spaces; an empty list gives "".
		return names.toString().trim();
	}

	private void click(int position) {
		// The view is null and the id is the position, which is enough for the list's click
		// handling.
		list.listView.performItemClick(null, position, position);
	}

	private void longClick(int position) {
		// The long-click listener is called directly, with the position as id.
		list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, position, position);
	}

	@Test
	public void objectsListFiltersByTypeSearchAndVisibility() {
		startWithObjectsAndPanel();
		assertEquals("Alpha Beta Gamma Delta", rows());
		objMenu(R.id.objmenu_showwp);
		assertEquals("Alpha Beta", rows());
		objMenu(R.id.objmenu_showroutes);
		assertEquals("Gamma", rows());
		objMenu(R.id.objmenu_showtracks);
		assertEquals("Delta", rows());
		objMenu(R.id.objmenu_showall);
		// "TA" matches Beta and Delta but not Alpha or Gamma, so the search ignores case.
		list.searchEdit.setText("TA");
		list.getView().findViewById(R.id.list_butsearch).performClick();
		assertEquals("Beta Delta", rows());
		list.searchEdit.setText("");
		list.getView().findViewById(R.id.list_butsearch).performClick();
		// The visible filter drops Beta, which lies off screen; a second tap turns the filter off.
		objMenu(R.id.objmenu_visible);
		assertEquals("Alpha Gamma Delta", rows());
		objMenu(R.id.objmenu_visible);
		assertEquals("Alpha Beta Gamma Delta", rows());
		objMenu(R.id.objmenu_close);
		assertTrue(list.isHidden());
	}

	@Test
	public void objectsListSelectsRangesAllOrNoneAndCentresTheMap() {
		startWithObjectsAndPanel();
		// Single choice with autocenter: the map centres on the tapped object.
		click(0);
		assertEquals(0, list.adapter.selectedIndex);
		// The geo position of the view's centre pixel must match Alpha to 0.01 degrees.
		double[] centre = geoAt(map.getWidth() / 2f, map.getHeight() / 2f);
		MLWaypoint alpha = (MLWaypoint) list.adapter.getItem(0);
		assertEquals(alpha.toCoordinates().lon, centre[0], 0.01);
		assertEquals(alpha.toCoordinates().lat, centre[1], 0.01);
		// In single-choice mode a long press opens the object's dialog; row 2 is the route Gamma.
		longClick(2);
		assertTrue(latest() instanceof RouteDialog);
		latest().dismiss();

		// Multiple choice: a long press sets the anchor, the next tap checks the range.
		list.getView().findViewById(R.id.list_multiselect).performClick();
		assertTrue(list.multipleChoice);
		// The tap checks Beta, the long press makes it the anchor, and the tap on row 3 then
		// checks rows 1 to 3.
		click(1);
		longClick(1);
		click(3);
		assertEquals("Beta Gamma Delta", checked());
		assertEquals(3, list.listView.getCheckedItemCount());
		objMenu(R.id.objmenu_unselectall);
		assertEquals("", checked());
		objMenu(R.id.objmenu_selectall);
		assertEquals("Alpha Beta Gamma Delta", checked());
		assertEquals(4, list.listView.getCheckedItemCount());
		objMenu(R.id.objmenu_unselectall);
		// Gamma and Delta are checked, and Properties opens one dialog for each. The two
		// RouteDialogs counted are the one from the earlier long press and Gamma's.
		click(2);
		click(3);
		objMenu(R.id.objmenu_properties);
		assertTrue(latest() instanceof TrackDialog);
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RouteDialog).count());

		// Autozoom fits all the checked objects in the view.
		objMenu(R.id.objmenu_autozoom);
		click(1);
		double[] nw = geoAt(0, 0), se = geoAt(map.getWidth(), map.getHeight());
		MLWaypoint beta = (MLWaypoint) list.adapter.getItem(1);
		MLWaypoint g1 = (MLWaypoint) ((MLRoute) list.adapter.getItem(2)).getWaypoints().get(0);
		for (MLWaypoint w : new MLWaypoint[] { beta, g1 }) {
			assertTrue(nw[0] < w.toCoordinates().lon && w.toCoordinates().lon < se[0]);
			// North is up, so latitude falls from the top-left corner to the bottom-right one.
			assertTrue(se[1] < w.toCoordinates().lat && w.toCoordinates().lat < nw[1]);
		}
		// The width is less than twice the gap from G1 to Beta's longitude of 20, so the fit is
		// tight and not just containing.
		assertTrue(se[0] - nw[0] < 2 * (20 - g1.toCoordinates().lon));
	}

	@Test
	public void objectsListDeletesAndExportsTheCheckedObjects() throws Exception {
		startWithObjectsAndPanel();
		list.getView().findViewById(R.id.list_multiselect).performClick();
		// Alpha and Delta are checked; Delete removes them from the list and from the layers.
		click(0);
		click(3);
		list.getView().findViewById(R.id.list_delete).performClick();
		assertEquals("Beta Gamma", rows());
		assertEquals(2, all(NavItem.class).size());

		// After the delete, row 1 is Gamma; only it is checked, so only it is exported.
		click(1);
		objMenu(R.id.objmenu_saveselection);
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("com.valsania.scannav.widgets.FileDialog", request.getComponent().getClassName());
		// A cancelled file choice writes nothing; the second request supplies a path.
		shadowOf(app).receiveResult(request, Activity.RESULT_CANCELED, null);
		objMenu(R.id.objmenu_saveselection);
		request = shadowOf(app).getNextStartedActivityForResult().intent;
		File out = new File(app.getFilesDir(), "picked");
		shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("RESULT_PATH", out.getPath()).putExtra("RESULT_DIR", out.getParent()));
		// The export adds ".gpx" to the chosen path. It is polled with eventually before the file
		// is read.
		File gpx = new File(out.getPath() + ".gpx");
		assertTrue(eventually(gpx::exists));
		String text = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
		assertTrue(text.contains("<name>Gamma</name>"));
		assertFalse(text.contains("Beta"));
		// The chosen folder is remembered as the last GPX folder.
		assertEquals(out.getParent(), PreferenceManager.getDefaultSharedPreferences(app)
				.getString("pref_lastgpxdir", null));
	}

	@Test
	public void layersDialogHidesAndShowsLayersAndSavesTheDefaultLayer() {
		start();
		MLWaypoint a1 = new MLWaypoint("a1", 0, 0), a2 = new MLWaypoint("a2", 0, 0);
		// n1 has no class name, so it falls in the nameless layer; the coordinates do not matter
		// here.
		MLWaypoint b1 = new MLWaypoint("b1", 0, 0), b2 = new MLWaypoint("b2", 0, 0), n1 = new MLWaypoint("n1", 0, 0);
		a1.setClassName("Alpha");
		a2.setClassName("Alpha");
		b1.setClassName("Beta");
		b2.setClassName("Beta");
		b2.setEnabled(false);
		for (MLWaypoint w : new MLWaypoint[] { a1, a2, b1, b2, n1 })
			app.addGraphic(w);
		shadowOf(app).clickMenuItem(R.id.action_layers);
		AlertDialog d = latest();
		assertTrue(d instanceof LayersDialog);
		ListView rows = d.findViewById(R.id.listlayers);
		// Three rows: Alpha, Beta and the nameless layer.
		assertEquals(3, rows.getAdapter().getCount());
		// One row per class: all shown (2), mixed (0), and the nameless layer.
		ThreeStateCheckBox alpha = row(rows, 1), beta = row(rows, 2), none = row(rows, 0);
		assertEquals(2, alpha.getState());
		assertEquals(0, beta.getState());
		assertEquals(app.getText(R.string.noname).toString(),
				((TextView) none.findViewById(R.id.label)).getText().toString());
		alpha.findViewById(R.id.box).performClick();
		// Clicking a fully shown layer puts it in state 1, which OK applies as all hidden.
		assertEquals(1, alpha.getState());
		beta.findViewById(R.id.box).performClick();
		View box = beta.findViewById(R.id.box);					// Enter on a keyboard clicks too
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The Enter key-up counts as a second click on Beta and leaves the box unpressed, bringing
		// Beta to state 2.
		assertFalse(box.isPressed());
		assertEquals(2, beta.getState());
		// A long press on a row copies its class into the default-layer field.
		rows.getOnItemLongClickListener().onItemLongClick(rows, beta, 2, 2);
		assertEquals("Beta", ((EditText) d.findViewById(R.id.eddeflayer)).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(a1.isEnabled() || a2.isEnabled());
		// Beta's hidden b2 is shown again, and the nameless layer was left alone.
		assertTrue(b1.isEnabled() && b2.isEnabled() && n1.isEnabled());
		assertEquals("Beta", MLPreferences.getDefaultLayer());
		assertEquals("Beta", PreferenceManager.getDefaultSharedPreferences(app).getString("deflayer", null));
	}

	private static ThreeStateCheckBox row(ListView rows, int i) {
		// Builds the row for position i with no recycled view; the row itself is the
		// ThreeStateCheckBox.
		return (ThreeStateCheckBox) rows.getAdapter().getView(i, null, rows);
	}
}
