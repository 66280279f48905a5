/*
 * Each test writes charts with TestCharts into the public ScanNav/Charts folder and starts the app
 * through AppTestBase. It then checks chart counts, preferences, dialogs and pixels of the map
 * drawn into a bitmap. The touch helpers build MotionEvents with explicit times from one uptime
 * base. waitFor polls, because charts are browsed on the app's own threads. Native graphics mode
 * makes drawing produce real pixels that can be compared exactly.
 */
package com.valsania.scannav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.valsania.scannav.charts.ChartPropertiesDialog;
import com.valsania.scannav.geo.DisplayScale;
import com.valsania.scannav.geo.GeoUtils;
import graphics.util.scale.MapScale;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The chart jobs, each run from the app's start with charts made by the test. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartMapTest extends AppTestBase {
	/**
	 * Opaque ARGB values compared exactly with getPixel. GREY is what the map shows where no chart
	 * draws, as the coverage test checks.
	 */
	static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, GREY = 0xffcccccc;
	/** Index of a chart around the app's first centre (-1.168, 46.147), 1:1 at 0.00797 px/m. */
	static final String COAST = TestCharts.index("Coast", 50000, -1.3, 46.25, -1.0, 46.05);

	static File chartsDir() {
		// Each subfolder is one chart library, as the listed names Coast and Other show.
		return new File(Environment.getExternalStoragePublicDirectory("ScanNav"), "Charts");
	}

	/** Starts the app with these libraries chosen and waits until their charts are browsed. */
	ScanNavActivity startWith(int charts, String... libraries) throws Exception {
		// commit writes synchronously, so the chosen set is stored before startApp reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putStringSet("pref_chartliblist", new HashSet<>(Arrays.asList(libraries))).commit();
		ScanNavActivity activity = startApp();
		// Fails the test if the expected number of charts is not loaded before the eventually
		// deadline.
		assertTrue(waitFor(() -> activity.chartManager.chartCount() == charts));
		return activity;
	}

	static boolean waitFor(BooleanSupplier condition) {
		return eventually(condition);
	}

	/** Draws the map as the screen shows it. */
	static Bitmap draw(ScanNavView view) {
		// The bitmap matches the view size, so (width/2, height/2) in shows is the map centre.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/** Waits until one drawing of the map shows each colour at its (dx, dy) from the centre: triples dx, dy, colour. */
	static boolean shows(ScanNavView view, int... spots) throws InterruptedException {
		// All triples are checked against one drawing; one wrong pixel makes the whole check retry
		// on the next round. Example: (0, -30, RED, 0, 30, BLUE) expects red 30 px above the
		// centre and blue 30 px below it.
		return waitFor(() -> {
			Bitmap bmp = draw(view);
			for (int i = 0; i < spots.length; i += 3)
				if (bmp.getPixel(view.getWidth() / 2 + spots[i], view.getHeight() / 2 + spots[i + 1]) != spots[i + 2])
					return false;
			return true;
		});
	}

	static MotionEvent event(long down, long t, int action, float... xy) {
		// xy holds one x,y pair per pointer; four floats give a two-pointer event.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids equal indexes, which the pointer-index bits set in twoFingers rely on.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Precision 1 keeps the coordinates as given, and SOURCE_TOUCHSCREEN marks the event as a
		// touch.
		return MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** A slow one-finger drag by (dx, dy) from the centre, held still before the finger lifts. */
	static void drag(ScanNavView view, float dx, float dy) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
		// Four moves 100 ms apart cover the distance in quarters. For dx = 40, x grows by 10 px at
		// 100, 200, 300 and 400 ms.
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(event(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4));
		// Holding still for 500 ms at the end point brings the release speed near zero, so no
		// fling follows, unlike the quick swipe in the pan test.
		view.dispatchTouchEvent(event(t, t + 900, MotionEvent.ACTION_MOVE, x + dx, y + dy));
		view.dispatchTouchEvent(event(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y + dy));
		// Lets the main looper run what the touch sequence posted.
		idle(20);
	}

	/**
	 * Two fingers placed symmetrically about the centre at distance r0 and angle 0 (horizontal),
	 * ending at distance r1 and angle a1 degrees.
	 */
	static void twoFingers(ScanNavView view, float r0, float r1, float a1) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, cx - r0, cy));
		// The second finger joins at index 1, and the event carries both pointers, as a real
		// pointer-down does.
		view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				cx - r0, cy, cx + r0, cy));
		float[] p = null;
		for (int i = 1; i <= 8; i++) {
			// Angle and radius are interpolated linearly over eight steps. With r0 = 100, r1 = 200
			// and a1 = 0, step 4 puts the fingers 150 px either side of the centre.
			double a = Math.toRadians(a1 * i / 8);
			float r = r0 + (r1 - r0) * i / 8;
			float ux = (float) (r * Math.cos(a)), uy = (float) (r * Math.sin(a));
			// The fingers stay opposite each other about the centre, so the gesture's midpoint
			// never moves and only distance and angle change.
			p = new float[] { cx - ux, cy - uy, cx + ux, cy + uy };
			view.dispatchTouchEvent(event(t, t + 10 + 30 * i, MotionEvent.ACTION_MOVE, p));
		}
		// Lifts the second finger at the last positions; the loop always runs eight times, so p is
		// set.
		view.dispatchTouchEvent(event(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p));
		// The remaining finger lifts at its own last position.
		view.dispatchTouchEvent(event(t, t + 310, MotionEvent.ACTION_UP, p[0], p[1]));
		idle(20);
	}

	static String text(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void chosenLibrariesAreBrowsedAndTheirChartsDrawn() throws Exception {
		// COAST is drawn red in its northern half and blue in its southern half, as the pixel
		// checks 30 px above and below the centre show.
		TestCharts.write(new File(chartsDir(), "Coast/coast.snmap"), COAST, RED, BLUE);
		// An empty library folder is still offered in the list.
		new File(chartsDir(), "Other").mkdirs();
		ScanNavActivity activity = startApp();
		ScanNavView view = activity.findViewById(R.id.scanNavView);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_chartslib));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ChartLibDialog);
		// Gives the dialog time to fill its list before the rows are read.
		idle(100);
		ListView list = dialog.findViewById(R.id.listlayers);
		assertEquals(Arrays.asList("Coast", "Other"), Arrays.asList(list.getItemAtPosition(0).toString(), list.getItemAtPosition(1).toString()));
		// Ticking only row 0 and confirming must store exactly {"Coast"}.
		shadowOf(list).performItemClick(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals(Collections.singleton("Coast"), PreferenceManager.getDefaultSharedPreferences(activity)
				.getStringSet("pref_chartliblist", null));
		assertTrue(waitFor(() -> activity.chartManager.chartCount() == 1));
		// Browsing the chosen library leaves a curlib.mlb file in its folder.
		assertTrue(new File(chartsDir(), "Coast/curlib.mlb").exists());
		// The map picks the charts again when a touch ends; this nudge stays under the touch slop, so the map does not move.
		drag(view, 10, 0);
		assertTrue(shows(view, 0, -30, RED, 0, 30, BLUE));
	}

	@Test
	public void looseChartsInTheRootAreMovedToMigratedAndLoaded() throws Exception {
		// A chart lying directly in the Charts root is moved into Migrated on start-up, and that
		// library becomes the only chosen one.
		TestCharts.write(new File(chartsDir(), "coast.snmap"), COAST, RED, BLUE);
		ScanNavActivity activity = startApp();
		assertTrue(new File(chartsDir(), "Migrated/coast.snmap").isFile());
		assertFalse(new File(chartsDir(), "coast.snmap").exists());
		assertEquals(Collections.singleton("Migrated"), PreferenceManager.getDefaultSharedPreferences(activity)
				.getStringSet("pref_chartliblist", null));
		assertTrue(waitFor(() -> activity.chartManager.chartCount() == 1));
		ScanNavView view = activity.findViewById(R.id.scanNavView);
		drag(view, 10, 0);
		assertTrue(shows(view, 0, -30, RED));
	}

	@Test
	public void mapPansZoomsAndTurnsOnlyWhileRotationIsOn() throws Exception {
		TestCharts.write(new File(chartsDir(), "Coast/coast.snmap"), COAST, RED, BLUE);
		ScanNavActivity activity = startWith(1, "Coast");
		ScanNavView view = activity.findViewById(R.id.scanNavView);
		// p and q are screen images of the projected origin before and after the drag; their
		// difference is the pan in pixels.
		float[] p = { 0, 0 };
		Matrix before = new Matrix(view.chartMatrix);
		drag(view, 40, -30);
		float[] q = { 0, 0 };
		before.mapPoints(p);
		view.chartMatrix.mapPoints(q);
		assertEquals(40, q[0] - p[0], 0.5);
		assertEquals(-30, q[1] - p[1], 0.5);

		float scale = MapScale.getScale(view.chartMatrix);
		// The map is drawn before each denominator read, so the value compared after the pinch
		// comes from a fresh drawing as well.
		draw(view);
		int denominator = DisplayScale.getInstance().getScaleDenominator();
		// The fingers spread from 100 to 200 px apart, so the zoom can be at most 2; 1.5 is the
		// lowest zoom accepted.
		twoFingers(view, 100, 200, 0);
		float zoom = MapScale.getScale(view.chartMatrix) / scale;
		assertTrue(zoom > 1.5 && zoom <= 2);
		draw(view);
		// The denominator varies inversely with zoom; for example, 100000 zoomed by 2 becomes
		// 50000, within 2.
		assertEquals(denominator / zoom, DisplayScale.getInstance().getScaleDenominator(), 2);

		scale = MapScale.getScale(view.chartMatrix);
		// A 60° twist at constant radius must not turn the map while rotation is off.
		twoFingers(view, 100, 100, 60);
		assertEquals(0, view.getRotation(), 0);
		// Selecting this item turns rotation on; selecting it again below turns it off.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rotationactive));
		twoFingers(view, 100, 100, 60);
		assertEquals(60, Math.abs(view.getRotation()), 2);
		float[] v = new float[9];
		view.chartMatrix.getValues(v);
		// For rotation θ and scale s the x column is (s cos θ, s sin θ), so |MSKEW_Y| should be
		// about 0.866 s at 60°, within 5 %.
		assertEquals(Math.abs(Math.sin(Math.toRadians(60)) * scale), Math.abs(v[Matrix.MSKEW_Y]), 0.05 * scale);
		// Turning must keep the scale, because the finger distance stays 100 px.
		assertEquals(scale, MapScale.getScale(view.chartMatrix), 0.05 * scale);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rotationactive));
		view.chartMatrix.getValues(v);
		// Switching rotation off also puts the map back north up, leaving no skew.
		assertEquals(0, view.getRotation(), 0);
		assertEquals(0, v[Matrix.MSKEW_Y], 0.001 * scale);

		// A quick swipe to the right flings the map on to the right.
		before.set(view.chartMatrix);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The finger moves 60 px in 40 ms, about 1.5 px/ms, so the release is fast.
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, x + 30, y));
		view.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, x + 60, y));
		// A second of looper time lets any motion after release play out.
		idle(1000);
		p = new float[] { 0, 0 };
		q = new float[] { 0, 0 };
		before.mapPoints(p);
		view.chartMatrix.mapPoints(q);
		// Moving further than the 60 px the finger travelled means the map kept going after the
		// finger lifted; the message prints the distance.
		assertTrue(q[0] - p[0] + " px", q[0] - p[0] > 60);
	}

	@Test
	public void tapOnAChartShowsItsProperties() throws Exception {
		// The extra index lines supply the scan date, revision, resolution and a comment block
		// between COMMENT<< and >>.
		TestCharts.write(new File(chartsDir(), "Coast/coast.snmap"), TestCharts.index("Coast", 50000, -1.3, 46.25, -1.0, 46.05,
				"SCANDT=2019-05-01", "REVDT=2024-03", "SCANRES=300 300", "COMMENT<<", "Soundings in metres", ">>"), RED, BLUE);
		ScanNavActivity activity = startWith(1, "Coast");
		ScanNavView view = activity.findViewById(R.id.scanNavView);
		drag(view, 10, 0);
		assertTrue(shows(view, 0, -30, RED));
		long t = SystemClock.uptimeMillis();
		// A 50 ms tap with no movement, so it is not taken as a drag.
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 160, 200));
		view.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 160, 200));
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChartPropertiesDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Coast", text(dialog, R.id.edchartname));
		assertEquals("2024-03", text(dialog, R.id.ededition));
		assertEquals("2019-05-01", text(dialog, R.id.edscandate));
		// The comment keeps the newline after its single line.
		assertEquals("Soundings in metres\n", text(dialog, R.id.edcomments));
		assertEquals(new File(chartsDir(), "Coast/coast.snmap").getAbsolutePath(), text(dialog, R.id.edfilename));
		// Corners print as degrees and minutes with a decimal comma. 46.05°N is 46°03,000', and
		// 1.3°W is 001°18,000'. The patterns also accept the value just below after rounding.
		assertTrue(text(dialog, R.id.edsw).matches("46°0(2,99\\d|3,000)'N / 001°(17,99\\d|18,000)'W"));
		// 46.25°N is 46°15,000'. 1.0°W may come out as 001°00,000' or as just under 000°60'.
		assertTrue(text(dialog, R.id.edne).matches("46°(14,99\\d|15,000)'N / 00(0°59,99\\d|1°00,000)'W"));
		assertEquals("1:50000", text(dialog, R.id.edscale));
		// The two SCANRES values 300 300 are shown as a single "300 dpi".
		assertEquals("300 dpi", text(dialog, R.id.edresol));
	}

	@Test
	public void coverageDrawsChartOutlinesAndFramesShowWholeImages() throws Exception {
		// The outline keeps only the western half of the image.
		TestCharts.write(new File(chartsDir(), "Half/half.snmap"), TestCharts.index("Half", 50000, -1.3, 46.25, -1.0, 46.05,
				"NavPt=0 0", "NavPt=128 0", "NavPt=128 256", "NavPt=0 256"), GREEN, GREEN);
		ScanNavActivity activity = startWith(1, "Half");
		ScanNavView view = activity.findViewById(R.id.scanNavView);
		drag(view, 10, 0);
		// Green 40 px west and grey 30 px east of the centre show the outline clipping the image
		// to its western half.
		assertTrue(shows(view, -40, 0, GREEN, 30, 0, GREY));
		// Outlines are not drawn until the boundaries item is selected.
		assertFalse(hasOutline(view));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_chartboundaries));
		assertTrue(hasOutline(view));
		// A second selection hides the outlines again, before frames mode is tried.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_chartboundaries));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_frames));
		// In frames mode the whole image draws, so green now appears east of the outline too.
		assertTrue(shows(view, 30, 0, GREEN));

		// Without a render thread a timer task redraws the cached bitmap, cleared where no chart draws.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_frames));
		view.stopRenderThread();
		view.cachedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// A red fill shows whether the task clears: the pixel east of the outline must end up 0,
		// fully transparent.
		view.cachedBitmap.eraseColor(RED);
		new RenderTimerTask(view, null).run();
		assertEquals(0, view.cachedBitmap.getPixel(view.getWidth() / 2 + 30, view.getHeight() / 2));
	}

	/** Whether the middle row of the map holds a pixel of the red or blue outline colours. */
	static boolean hasOutline(ScanNavView view) {
		Bitmap bmp = draw(view);
		for (int x = 0; x < bmp.getWidth(); x++) {
			int c = bmp.getPixel(x, bmp.getHeight() / 2);
			// A pixel counts when its green is low and its red or blue is high. GREEN (green 0xff)
			// and GREY (green 0xcc) never count.
			if (((c >> 8) & 0xff) < 0x80 && (((c >> 16) & 0xff) > 0x80 || (c & 0xff) > 0x80))
				return true;
		}
		return false;
	}

	@Test
	public void unreadableChartsAreReportedAndSkipped() throws Exception {
		TestCharts.write(new File(chartsDir(), "Mixed/coast.snmap"), COAST, RED, BLUE);
		// Replacing the SCNV text in the index makes the app report the file with
		// msg_badchartformat.
		File bad = TestCharts.write(new File(chartsDir(), "Mixed/bad.snmap"), COAST.replace("SCNV", "XXXX"), GREEN, GREEN);
		File locked = TestCharts.write(new File(chartsDir(), "Mixed/locked.snmap"),
				TestCharts.index("Locked", 50000, -1.3, 46.25, -1.0, 46.05, "KEY=0123456789"), GREEN, GREEN);
		ScanNavActivity activity = startApp();
		ScanNavView view = activity.findViewById(R.id.scanNavView);
		// The library is chosen only after start and then reloaded explicitly, so both reports
		// come from that reload.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putStringSet("pref_chartliblist", Collections.singleton("Mixed")).commit();
		ScanNavActivity.reloadChartLibraries(activity);
		// Each report is the path, a colon, the message and a newline.
		String expected = bad.getPath() + ": " + activity.getText(R.string.msg_badchartformat) + "\n";
		String expected2 = locked.getPath() + ": " + activity.getText(R.string.msg_protectedchart) + "\n";
		// Step the main looper one task at a time so that every toast text is seen.
		Set<String> toasts = new HashSet<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Ends once one chart is loaded and both lines were seen, or after 300 rounds.
		for (int i = 0; i < 300 && !(activity.chartManager.chartCount() == 1 && (shown(toasts, expected) && shown(toasts, expected2))); i++) {
			while (!looper.isIdle()) {
				// A later toast replaces the latest text, so the text is sampled after every
				// single task.
				looper.runOneTask();
				toasts.add(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
			// Every 50th round nudges the map, as the other tests do before checking pixels.
			if (i % 50 == 49)
				drag(view, 10, 0);
			Thread.sleep(10);
			// Advances the system clock so delayed tasks come due.
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		}
		assertTrue(toasts.toString(), shown(toasts, expected) && shown(toasts, expected2));
		assertEquals(1, activity.chartManager.chartCount());
		drag(view, 10, 0);
		assertTrue(shows(view, 0, -30, RED));
	}

	/** Whether a toast held this line (one toast may hold several). */
	static boolean shown(Set<String> toasts, String line) {
		return toasts.stream().anyMatch(t -> t.contains(line));
	}

	@Test
	public void theMostDetailedChartCoveringTheViewIsShown() throws Exception {
		TestCharts.write(new File(chartsDir(), "Both/coast.snmap"), COAST, RED, BLUE);
		// The 1:500000 ocean chart covers a much wider area than the coast chart, painted green
		// throughout.
		TestCharts.write(new File(chartsDir(), "Both/ocean.snmap"), TestCharts.index("Ocean", 500000, -2.5, 47.2, 0.5, 45.2), GREEN, GREEN);
		ScanNavActivity activity = startWith(2, "Both");
		ScanNavView view = activity.findViewById(R.id.scanNavView);
		// At 0.004 px/m the coast chart (0.008) is nearer than the ocean chart (0.0008).
		drag(view, 10, 0);
		// Red 30 px above the centre comes from the coast chart. Green 100 px above comes from the
		// ocean chart, beyond the coast chart's extent at this scale.
		assertTrue(shows(view, 0, -30, RED, 0, -100, GREEN));
		// Centring on a point shows it at the scale of the most detailed chart there, north up.
		view.centerOn(-1.15, 46.15);
		// Expected scale: TestCharts.SIZE divided by the Mercator height of the coast chart's
		// 46.05 to 46.25 span.
		assertEquals(TestCharts.SIZE / (GeoUtils.latToMercatorY(46.05) - GeoUtils.latToMercatorY(46.25)),
				MapScale.getScale(view.chartMatrix), 1e-5);
		// At that scale the points 120 px above and below and 125 px left of the centre all fall
		// inside the coast image.
		assertTrue(shows(view, 0, -120, RED, 0, 120, BLUE, -125, -60, RED));
	}
}
