/*
 * Robolectric tests of GPX handling. Objects are exported through the export menu and read back
 * through the import menu, and files written in another program's GPX dialect are loaded. Broken
 * or unreachable files report their errors, and saved objects are restored on the next start. The
 * menu paths go through fileMenu, which answers the file dialog the activity starts, and
 * importFile then waits for the map's layer count; direct GpxFileTasks calls are waited on the
 * same way. Tests that use dir() or the menus start the activity first, since both read app.
 */
package com.valsania.scannav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.preference.PreferenceManager;

import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.GpxFileTasks;
import com.valsania.scannav.geo.LatLon;
import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLRoute;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.MLWaypoint;
import com.valsania.scannav.graphics.NavItem;
import com.valsania.scannav.graphics.TrackPoint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** GPX export and import through the menus, the GPX dialect and its error paths, and the saved objects. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpxTest extends AppTestBase {

	/**
	 * Fixed base time in milliseconds for track points; the round-trip points sit 600000 ms apart,
	 * so three of them span 1200000 ms.
	 */
	private static final long T0 = 1590000000000L;

	private ScanNavActivity app;

	/**
	 * Loading and saving are waited on through this rather than checked at once; the test fails if
	 * eventually never sees the condition hold.
	 */
	private static void waitFor(BooleanSupplier done) {
		assertTrue(eventually(done));
	}

	/**
	 * Gathers every NavItem layer the activity holds; the index checks below expect the order in
	 * which objects were added or read.
	 */
	private static ArrayList<MLGraphics> all() {
		ArrayList<MLGraphics> list = new ArrayList<>();
		ScanNavActivity.collectLayers(NavItem.class, list);
		return list;
	}

	/**
	 * Creates the gpx folder under the files directory on every call, so files can be written
	 * there before any export has run.
	 */
	private File dir() {
		File d = new File(app.getFilesDir(), "gpx");
		d.mkdirs();
		return d;
	}

	/** Runs a menu item that opens FileDialog and answers with the path. */
	private void fileMenu(int item, String path) {
		// The click starts the file dialog for a result, and the result is answered with the
		// extras that dialog returns: RESULT_PATH for the file and RESULT_DIR for its parent,
		// which the export test expects to find saved as the last GPX folder.
		shadowOf(app).clickMenuItem(item);
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		shadowOf(app).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_PATH", path).putExtra("RESULT_DIR", new File(path).getParent()));
	}

	/**
	 * expectedCount is the total of layers on the map afterwards, not the number in the file,
	 * since objects already loaded stay.
	 */
	private void importFile(File f, int expectedCount) throws InterruptedException {
		fileMenu(R.id.action_insertgpx, f.getPath());
		waitFor(() -> all().size() == expectedCount);
	}

	private File write(String name, String text) throws Exception {
		File f = new File(dir(), name);
		// Written as UTF-8 so the parser sees the bytes the XML declarations claim.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Each element of getPoints is cast to read its time, speed and bearing.
	 */
	private static TrackPoint point(MLTrack t, int i) {
		return (TrackPoint) t.getPoints().get(i);
	}

	@Test
	public void exportThenImportGivesBackTheSameObjects() throws Exception {
		app = startApp();
		// The ampersand and angle brackets check that XML special characters survive export and
		// import; the disabled state and minimum scale are set to check that they survive too.
		MLWaypoint pier = new MLWaypoint("Pier", -1.15, 46.15);
		pier.setComment("fuel & water <ok>");
		pier.setSymbol("Ancre");
		pier.setClassName("Harbour");
		pier.setEnabled(false);
		pier.setMinScale(25000);
		pier.setUseMinMaxScale(true);
		MLRoute out = new MLRoute("Out");
		out.setComment("first leg");
		out.setClassName("Plans");
		out.setColor(0xff00ff00);
		out.setWidth(4);
		MLWaypoint r1 = new MLWaypoint("R1", -1.2, 46.1);
		r1.setSymbol("Danger");
		out.addWaypoint(r1);
		out.addWaypoint(new MLWaypoint("R2", -1.3, 46.0));
		MLTrack back = new MLTrack("Back");
		back.setComment("slow");
		back.setClassName("Logs");
		back.setColor(0x80ff0000);
		back.setWidth(5);
		// Three points 0.01° of longitude, 0.02° of latitude and 600000 ms apart.
		for (int i = 0; i < 3; i++)
			back.addPoint(new TrackPoint(-1.3 + i * 0.01, 46.0 + i * 0.02, T0 + i * 600000));
		ArrayList<MLGraphics> objects = new ArrayList<>();
		objects.add(pier);
		objects.add(out);
		objects.add(back);
		app.addGraphics(objects);

		File gpx = new File(dir(), "trip.gpx");
		// The chosen path has no extension, yet the wait expects trip.gpx, so export adds .gpx to
		// the name.
		fileMenu(R.id.action_exportgpx, new File(dir(), "trip").getPath());
		waitFor(gpx::exists);
		assertEquals(dir().getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("pref_lastgpxdir", null));
		// Removing the objects makes the import start from an empty map, so the counts are those
		// of the file.
		app.removeGraphics(objects);
		assertTrue(all().isEmpty());

		importFile(gpx, 3);
		MLWaypoint w = (MLWaypoint) all().get(0);
		assertEquals("Pier", w.getName());
		assertEquals("fuel & water <ok>", w.getComment());
		assertEquals("Ancre", w.getSymbol());
		assertEquals("Harbour", w.getClassName());
		assertFalse(w.isEnabled());
		assertEquals(25000, w.getMinScale());
		assertTrue(w.isMinMaxScaleActive());
		assertEquals(46.15, w.toCoordinates().lat, 1e-7);
		assertEquals(-1.15, w.toCoordinates().lon, 1e-7);

		MLRoute r = (MLRoute) all().get(1);
		assertEquals("Out", r.getName());
		assertEquals("first leg", r.getComment());
		assertEquals("Plans", r.getClassName());
		assertEquals(0xff00ff00, r.getColor());
		assertEquals(4f, r.getWidth(), 0);
		assertEquals(2, r.getWaypointCount());
		assertEquals("Danger", ((MLWaypoint) r.getWaypoints().get(0)).getSymbol());
		assertEquals("R2", ((MLWaypoint) r.getWaypoints().get(1)).getName());
		// Lengths are compared with the originals rather than fixed numbers, which checks that
		// every point came back at its place.
		assertEquals(out.getLength(), r.getLength(), 1e-6);

		MLTrack t = (MLTrack) all().get(2);
		assertEquals("Back", t.getName());
		assertEquals("slow", t.getComment());
		assertEquals("Logs", t.getClassName());
		assertEquals(0x80ff0000, t.getColor());
		assertEquals(5f, t.getWidth(), 0);
		assertEquals(3, t.getPointCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(T0 + i * 600000, point(t, i).getTime());
			assertEquals(46.0 + i * 0.02, point(t, i).toCoordinate().lat, 1e-7);
		}
		// Duration runs from the first point to the last: 2 × 600000 ms.
		assertEquals(1200000, t.getDuration());
		assertEquals(back.getLength(), t.getLength(), 1e-6);
	}

	@Test
	public void gpxFromAnotherProgramLoadsWithItsNamespace() throws Exception {
		app = startApp();
		// The file uses the GPX 1.1 default namespace, metadata, elevations and a track split into
		// two segments.
		File f = write("other.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"Other\" xmlns=\"http://www.topografix.com/GPX/1/1\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<metadata><name>Trip</name><time>2020-01-01T00:00:00Z</time></metadata>"
				+ "<wpt lat=\"46.15\" lon=\"-1.15\"><ele>3</ele><name> Port </name><desc>d</desc><sym>Anchor.png</sym></wpt>"
				+ "<rte><name>Route A</name><cmt>via the bay</cmt><rtept lat=\"46.0\" lon=\"-1.2\"><name>A1</name></rtept>"
				+ "<rtept lat=\"47.0\" lon=\"-1.2\"><name>A2</name></rtept></rte>"
				+ "<trk><name>Track A</name><trkseg><trkpt lat=\"46.1\" lon=\"-1.1\"><ele>0</ele><time>2020-06-01T10:00:00Z</time></trkpt></trkseg>"
				+ "<trkseg><trkpt lat=\"46.1\" lon=\"-1.0\"><time>2020-06-01T11:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"46.2\" lon=\"-1.0\"><time>2020-06-01T11:30:00Z</time></trkpt></trkseg></trk></gpx>");
		importFile(f, 3);
		MLWaypoint w = (MLWaypoint) all().get(0);
		// Spaces around the name are trimmed, and the symbol loses its .png suffix.
		assertEquals("Port", w.getName());
		assertEquals("Anchor", w.getSymbol());
		MLRoute r = (MLRoute) all().get(1);
		assertEquals("Route A", r.getName());
		assertEquals("via the bay", r.getComment());
		assertEquals(2, r.getWaypointCount());
		// One degree of latitude along a meridian is 60 NM.
		assertEquals(60.0, r.getLength(), 1e-6);
		MLTrack t = (MLTrack) all().get(2);
		// The two track segments are joined into one track of three points.
		assertEquals(3, t.getPointCount());
		// Speed (knots) and course come from the point before; due east is 090, due north 000.
		LatLon a = point(t, 0).toCoordinate(), b = point(t, 1).toCoordinate();
		// The first leg takes one hour (10:00 to 11:00), so its speed in knots equals its length
		// in nautical miles.
		assertEquals(GeoUtils.distanceNauticalMiles(a, b), point(t, 1).getSpeed(), 1e-3);
		assertEquals(90, point(t, 1).getBearing(), 0.01);
		// Second leg: 0.1° north is 6 NM, covered in 30 minutes, giving 12 knots.
		assertEquals(12.0, point(t, 2).getSpeed(), 1e-3);
		// The bearing is compared through its rounded text, which must read 0.
		assertEquals("0", String.format("%.0f", point(t, 2).getBearing()));
		// The first point has no point before it, so its speed is NaN.
		assertTrue(Float.isNaN(point(t, 0).getSpeed()));
	}

	@Test
	public void aFixAddedToALoadedTrackIsDrawnAfterItsEarlierPoints() {
		// Runs without an activity: the track is built and drawn directly.
		MLTrack t = new MLTrack("Loaded");
		t.addPoint(new TrackPoint(0, 0, T0));
		t.addPoint(new TrackPoint(0.001, 0, T0 + 60000));
		Location fix = new Location("gps");
		fix.setLongitude(0.002);
		// The fix is appended after the loaded points even though its time is never set.
		t.addLocation(fix);
		// 10 m a pixel: the 111 m legs run from x 5 to 16 and 16 to 27 along y 5.
		Bitmap bmp = Bitmap.createBitmap(32, 10, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.translate(5, 5);
		canvas.scale(0.1f, 0.1f);
		t.draw(canvas);
		// The middle of each leg must be painted, so the leg ending at the fix is drawn as well.
		assertEquals(0xffff0000, bmp.getPixel(10, 5));
		assertEquals(0xffff0000, bmp.getPixel(22, 5));
	}

	@Test
	public void brokenFilesKeepWhatWasReadAndReportErrors() throws Exception {
		app = startApp();
		// A waypoint without lat stops the parse; the objects read before it are kept.
		GpxFileTasks.loadGpx(write("cut.gpx", "<gpx><wpt lat=\"1\" lon=\"2\"><name>ok</name></wpt>"
				+ "<wpt lon=\"3\"><name>bad</name></wpt><wpt lat=\"1\" lon=\"2\"><name>late</name></wpt></gpx>").getPath());
		// The valid waypoint after the bad one is not read, so only one object appears.
		waitFor(() -> all().size() == 1);
		assertEquals("ok", ((NavItem) all().get(0)).getName());
		// A time in another format leaves the point at the time of loading.
		long before = System.currentTimeMillis();
		GpxFileTasks.loadGpx(write("time.gpx", "<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"><time>2020-06-01 10:00</time>"
				+ "</trkpt></trkseg></trk></gpx>").getPath());
		waitFor(() -> all().size() == 2);
		// The time falls back to one taken during loading, so it is at least the clock reading
		// made before the call.
		assertTrue(point((MLTrack) all().get(1), 0).getTime() >= before);
		// A missing file adds nothing and says why.
		GpxFileTasks.loadGpx(new File(dir(), "missing.gpx").getPath());
		// String.valueOf lets the wait keep polling while no toast has been shown yet.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exception"));
		assertEquals(2, all().size());
		// Saving into a folder that does not exist reports the error.
		GpxFileTasks.saveGpx(all(), new File(dir(), "no/such/dir/x.gpx").getPath());
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error saving GPX file"));
	}

	@Test
	public void objectsAreSavedAndTheNewerCopyIsRestored() throws Exception {
		app = startApp();
		MLWaypoint keep = new MLWaypoint("Keep", -1.1, 46.1);
		keep.setSymbol("Phare");
		app.addGraphic(keep);
		// Pausing writes the binary autosave.
		File bin = new File(app.getFilesDir(), "autosave.bin");
		controller.pause();
		assertTrue(bin.exists());
		// The rename comes after the pause, so only the GPX written during stop and destroy
		// carries the new name.
		keep.setName("Renamed");
		controller.stop().destroy();
		File gpx = new File(MLPreferences.getFilesDirPath(false), "curobjects.gpx");
		// Waiting for the closing tag makes sure the file is read only once it is fully written.
		waitFor(() -> {
			try {
				return gpx.exists() && new String(Files.readAllBytes(gpx.toPath()), "UTF-8").contains("</gpx>");
			} catch (IOException e) {
				return false;
			}
		});

		// The GPX written on destroy is newer than the autosave (set apart from the file clock's tick): it wins.
		gpx.setLastModified(bin.lastModified() + 60000);
		resetApp();
		app = startApp();
		waitFor(() -> all().size() == 1);
		assertEquals("Renamed", ((NavItem) all().get(0)).getName());

		// With an older GPX the binary autosave is read.
		resetApp();
		// An hour older than the autosave, so the autosave is now the newer copy.
		gpx.setLastModified(bin.lastModified() - 3600000);
		app = startApp();
		waitFor(() -> all().size() == 1);
		MLWaypoint restored = (MLWaypoint) all().get(0);
		assertEquals("Keep", restored.getName());
		assertEquals("Phare", restored.getSymbol());
		// Coordinates from the binary save are checked to 1e-9, a tighter tolerance than the GPX
		// round trip uses.
		assertEquals(46.1, restored.toCoordinates().lat, 1e-9);
	}
}
