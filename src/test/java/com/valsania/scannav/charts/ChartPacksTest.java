/*
 * Runs the chart pack screens from the app's start against StandInChartServer serving a temporary
 * folder, and checks the rules beneath them: scale ordering, catalogue parsing and the size and
 * MD5 check. Setup serves a TEST1 pack of two charts with properties and a legal notice, and
 * points the charts folder and both server preferences at it. Every activity opened through open()
 * is recorded so teardown can destroy it before closing the download manager and server and
 * resetting StandInDownloadManager. The static helpers are shared with ChartInstallTest. Waiting
 * comes in two kinds: waitFor runs the main looper, while waitOffMain lets only background threads
 * move.
 */
package com.valsania.scannav.charts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valsania.scannav.AppTestBase;
import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.TestCharts;
import com.valsania.scannav.geo.Md5Checker;
import com.valsania.scannav.standin.StandInChartServer;
import com.valsania.scannav.standin.StandInDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The chart pack screens, run from the app's start against the stand-in pack server. */
@Config(shadows = StandInDownloadManager.class)
public class ChartPacksTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File served, charts;
	StandInChartServer server;
	/**
	 * Controllers of every activity opened by open(), destroyed in teardown unless a test already
	 * did so.
	 */
	final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void serve() throws IOException {
		served = tmp.newFolder("server");
		charts = tmp.newFolder("charts");
		// Both charts share the same bounds and colours and differ only in name.
		writeChart(new File(served, "TEST1/a.snmap"), "A");
		writeChart(new File(served, "TEST1/b.snmap"), "B");
		// The list rows later show this title, subtitle and version.
		Files.writeString(new File(served, "TEST1/pack.properties").toPath(),
				"title=Test pack\nsubtitle=Test coast\nversion=2.1\nisuptodate=false\n");
		Files.writeString(new File(served, "TEST1/legalNotice.txt").toPath(), "Use at sea with care\n");
		server = new StandInChartServer(served);
		prefs().putString("pref_chartsdir", charts.getPath()).putString("pref_packlistserver", server.getBaseUrl())
				.putString("pref_chartserver", server.getBaseUrl()).commit();
	}

	@After
	public void stopServer() {
		for (ActivityController<?> c : screens)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		ChartDownloadManager cdm = ChartDownloadManager.getOrCreateInstance(false);
		if (cdm != null)
			cdm.close();
		server.close();
		StandInDownloadManager.reset();
	}

	// ---- helpers, also used by ChartInstallTest

	static android.content.SharedPreferences.Editor prefs() {
		// Returns an editor on the default preferences; callers must commit() before the app reads
		// them.
		return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit();
	}

	static File writeChart(File f, String name) throws IOException {
		// Every test chart uses scale 50000, the same bounds and two fixed colours; only its name
		// differs.
		return TestCharts.write(f, TestCharts.index(name, 50000, -1.3, 46.2, -1.1, 46.1), 0xff3080c0, 0xfff0e0a0);
	}

	/** A zip of name/bytes pairs. */
	static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			// Entries come as name, value pairs: a String value is written as ISO-8859-1 bytes,
			// anything else must be a byte array, and an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry((String) entries[i]));
				z.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.ISO_8859_1)
						: (byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}

	/** Runs the main looper until the condition holds, for at most 15 s of real time. */
	static void waitFor(BooleanSupplier condition) {
		assertTrue("timed out", eventually(condition));
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs the activity up to resumed and visible; the controller is kept for
		// teardown.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** Opens the chart pack list from the main screen's menu. */
	DLChartsListActivity openList(ScanNavActivity app) {
		shadowOf(app).clickMenuItem(R.id.action_dlinstcharts);
		// The main activity only records the started intent, so the list activity is built from it
		// here.
		return open(DLChartsListActivity.class, shadowOf(app).getNextStartedActivityForResult().intent);
	}

	static void menu(Activity list, int item) {
		list.findViewById(R.id.list_butmenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the menu item, as a tap on it would be.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/** The row view at a position, laid out afresh. */
	static View row(Activity list, int position) {
		ListView lv = list.findViewById(R.id.listView01);
		// Rows exist as children only after measure and layout; 4000 pixels of height leaves every
		// row laid out, so the child index equals the adapter position. Each call builds the rows
		// afresh, reflecting the current state.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildAt(position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int count(Activity list) {
		return ((ListView) list.findViewById(R.id.listView01)).getAdapter().getCount();
	}

	static ChartPack pack(Activity list, int position) {
		return (ChartPack) ((ListView) list.findViewById(R.id.listView01)).getAdapter().getItem(position);
	}

	/** The statuses of the downloads the download service holds. */
	static List<Integer> downloads() {
		DownloadManager dm = (DownloadManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		List<Integer> rows = new ArrayList<>();
		// Queries every download the manager holds, whatever its status; the cursor is closed
		// after reading.
		try (Cursor c = dm.query(new DownloadManager.Query())) {
			while (c.moveToNext())
				rows.add(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
		}
		return rows;
	}

	/** Waits for background threads alone, the main looper standing still. */
	static void waitOffMain(BooleanSupplier condition) throws InterruptedException {
		// Unlike waitFor, the main looper is not run, so callbacks the app posts to it stay
		// queued; a test can see downloads finish before the app reacts to them.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Both TEST1 charts downloaded and not yet handled by the app.
	 */
	static final List<Integer> TWO_DONE = List.of(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_SUCCESSFUL);

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the list, selects the TEST1 row and presses its download button. */
	DLChartsListActivity startPackDownload(ScanNavActivity app) {
		DLChartsListActivity list = openList(app);
		// The catalogue arrives in the background, so the row may not exist yet.
		waitFor(() -> count(list) >= 1);
		((ListView) list.findViewById(R.id.listView01)).performItemClick(row(list, 0), 0, 0);
		// Clicking the row first expands it; the download button is then taken from a freshly
		// laid-out row.
		row(list, 0).findViewById(R.id.butdownload).performClick();
		return list;
	}

	// ---- jobs

	@Test
	public void listShowsCataloguePacksLocalFoldersAndRootPackWaitsAndRefreshes() throws Exception {
		writeChart(new File(charts, "LOCAL1/l.snmap"), "L");
		// A bound socket that never accepts leaves the catalogue request hanging, so the wait
		// frame stays up.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			prefs().putString("pref_packlistserver", "http://127.0.0.1:" + silent.getLocalPort()).commit();
			ScanNavActivity app = startApp();
			// With LOCAL1 and this loose chart, the list holds two local rows before any catalogue
			// arrives.
			writeChart(new File(charts, "loose.snmap"), "R");
			DLChartsListActivity list = openList(app);
			View wait = list.findViewById(R.id.pleasewaitframe);
			assertEquals(View.VISIBLE, wait.getVisibility());
			assertEquals(2, count(list));
			// Cancelling the refresh hides the wait frame and leaves no download queued.
			list.findViewById(R.id.butcancelrefresh).performClick();
			idle(100);
			assertEquals(View.GONE, wait.getVisibility());
			assertTrue(downloads().isEmpty());

			prefs().putString("pref_packlistserver", server.getBaseUrl()).commit();
			menu(list, R.id.action_refresh);
			// With the real server the catalogue adds TEST1; catalogue packs come first, then
			// local folders, then the root pack with an empty id.
			waitFor(() -> count(list) == 3);
			assertEquals(View.GONE, wait.getVisibility());
			assertEquals("TEST1", text(row(list, 0), R.id.id));
			assertEquals("Test pack", text(row(list, 0), R.id.chartname));
			assertEquals("LOCAL1", text(row(list, 1), R.id.id));
			assertEquals("", text(row(list, 2), R.id.id));
			assertEquals("Custom pack", text(row(list, 2), R.id.chartname));

			((ListView) list.findViewById(R.id.listView01)).performItemClick(row(list, 0), 0, 0);
			View r = row(list, 0);
			assertEquals(View.VISIBLE, r.findViewById(R.id.moreinfo).getVisibility());
			assertEquals("Test coast\n2.1", text(r, R.id.detailstxt));
			assertEquals("Use at sea with care", text(r, R.id.legalnotice));
			// The two charts are tiny, so the size shows as 0.00Mb.
			assertEquals("Total charts:2, Size:0.00Mb", text(r, R.id.txtresult));
			// Only the clicked row is expanded.
			assertEquals(View.GONE, row(list, 1).findViewById(R.id.moreinfo).getVisibility());
		}
	}

	@Test
	public void failedCatalogueDownloadOffersRetryAndCatalogueErrorIsShown() throws Exception {
		// /gone makes the catalogue download fail with 404.
		prefs().putString("pref_packlistserver", server.getBaseUrl() + "/gone").commit();
		Files.writeString(new File(served, "err.txt").toPath(), "Unknown product code");
		DLChartsListActivity list = openList(startApp());
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		AlertDialog failed = latestDialog();
		assertEquals(list.getString(R.string.download_index), shadowOf(failed).getTitle());
		assertEquals(list.getString(R.string.err_download) + ":\nfailed: undocumented reason 404",
				shadowOf(failed).getMessage());

		prefs().putString("pref_packlistserver", server.getBaseUrl()).commit();
		// After the server preference is set back, the dialog's positive button retries the
		// catalogue download.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> latestDialog() != failed && latestDialog().isShowing());
		// The test expects the text of err.txt at the server root as the catalogue's error, shown
		// in its own dialog.
		assertEquals("Error", shadowOf(latestDialog()).getTitle());
		assertEquals("Unknown product code", shadowOf(latestDialog()).getMessage());
		assertEquals(1, count(list));
		assertEquals(View.GONE, list.findViewById(R.id.pleasewaitframe).getVisibility());
	}

	@Test
	public void downloadInstallsThePackKeepsValidChartsAndListsFailures() throws Exception {
		// A third chart whose index is not a chart makes the pack total 3 with one failure.
		Files.write(new File(served, "TEST1/bad.snmap").toPath(), zip("index", "NOT A CHART\n", "tile.png", "x"));
		File kept = new File(charts, "TEST1/a.snmap");
		kept.getParentFile().mkdirs();
		Files.copy(new File(served, "TEST1/a.snmap").toPath(), kept.toPath());
		// This is an identical copy already installed with an old timestamp; keeping that
		// timestamp shows it was not downloaded again.
		kept.setLastModified(1000000L);
		ScanNavActivity app = startApp();
		AlertDialog prompt = latestDialog();
		// The first-start prompt's positive button opens the pack list for result.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		DLChartsListActivity list = open(DLChartsListActivity.class, shadowOf(app).getNextStartedActivityForResult().intent);
		waitFor(() -> count(list) == 1);
		((ListView) list.findViewById(R.id.listView01)).performItemClick(row(list, 0), 0, 0);
		row(list, 0).findViewById(R.id.butdownload).performClick();
		ChartPack pack = pack(list, 0);
		// Each of the three charts ends installed or failed.
		waitFor(() -> pack.getInstalledCount() + pack.getFailedCount() == 3);
		idle(100);

		View r = row(list, 0);
		// a.snmap and b.snmap count as up to date, and bad.snmap as the one error.
		assertEquals("Total charts:3, Size:0.00Mb, up to date:2, errors:1", text(r, R.id.txtresult));
		assertEquals("Total:3, Queued:0 , done:2, failed:1", text(r, R.id.progtext));
		assertEquals(1000000L, kept.lastModified());
		assertArrayEquals(Files.readAllBytes(new File(served, "TEST1/b.snmap").toPath()),
				Files.readAllBytes(new File(charts, "TEST1/b.snmap").toPath()));
		// The failed chart is removed after its check.
		assertFalse(new File(charts, "TEST1/bad.snmap").exists());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("pref_chartliblist", null)
				.contains("TEST1"));
		String errors = list.getString(R.string.installerrors) + ": TEST1";
		// The error dialog opens by itself at the end; the details button reopens it with the
		// failed charts and their reasons.
		assertEquals(errors, shadowOf(latestDialog()).getTitle());
		latestDialog().dismiss();
		r.findViewById(R.id.butresultdetails).performClick();
		idle(50);
		assertEquals(errors, shadowOf(latestDialog()).getTitle());
		String details = shadowOf(latestDialog()).getMessage().toString();
		assertTrue(details, details.startsWith(String.format(list.getString(R.string.error_failedcharts), 1)));
		assertTrue(details, details.contains("bad.snmap: ") && details.contains(list.getString(R.string.msg_badchartformat)));
	}

	@Test
	public void cancelStopsThePackDownload() throws Exception {
		DLChartsListActivity list = startPackDownload(startApp());
		// The main looper stands still, so the app has not yet handled the two finished downloads
		// and cancel is still possible.
		waitOffMain(() -> downloads().equals(TWO_DONE));
		assertTrue(row(list, 0).findViewById(R.id.butcancel).isEnabled());
		row(list, 0).findViewById(R.id.butcancel).performClick();
		// Cancel removes the downloads from the manager.
		waitOffMain(() -> downloads().isEmpty());
		idle(500);
		View r = row(list, 0);
		assertTrue(r.findViewById(R.id.butdownload).isEnabled());
		assertFalse(r.findViewById(R.id.butcancel).isEnabled());
		assertEquals(View.GONE, r.findViewById(R.id.progress).getVisibility());
		// Neither chart was installed, though both had finished downloading.
		assertFalse(new File(charts, "TEST1/a.snmap").exists() || new File(charts, "TEST1/b.snmap").exists());
	}

	@Test
	public void uninstallDeletesThePackFolderAfterConfirmation() throws Exception {
		writeChart(new File(charts, "LOCAL1/l.snmap"), "L");
		// A catalogue file with one chart line, which goes along with the folder.
		Files.writeString(new File(charts, "LOCAL1/curlib.mlb").toPath(), "l.snmap;50000;0,0,1,1\n");
		DLChartsListActivity list = openList(startApp());
		waitFor(() -> count(list) == 2);
		assertEquals("LOCAL1", text(row(list, 1), R.id.id));
		((ListView) list.findViewById(R.id.listView01)).performItemClick(row(list, 1), 1, 1);
		row(list, 1).findViewById(R.id.butuninstall).performClick();
		AlertDialog confirm = latestDialog();
		assertEquals(list.getString(R.string.title_uninstall) + " LOCAL1", shadowOf(confirm).getTitle());
		assertEquals(String.format(list.getString(R.string.confirm_uninstall), "LOCAL1 - Custom pack"),
				shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The whole folder goes, and the list drops its row, leaving TEST1 alone.
		waitFor(() -> !new File(charts, "LOCAL1").exists() && count(list) == 1);
		assertEquals("TEST1", text(row(list, 0), R.id.id));
	}

	@Test
	public void aChartDownloadedAgainTakesThePlaceOfItsCatalogueEntry() throws Exception {
		ScanNavActivity app = startApp();
		ChartManager manager = ChartInstallTest.chartManager(app);
		DLChartsListActivity list = startPackDownload(app);
		File curlib = new File(charts, "TEST1/curlib.mlb");
		// The first download leaves two lines in curlib.mlb, one per chart.
		waitFor(() -> catalogue(manager, curlib).size() == 2);
		List<String> before = catalogue(manager, curlib);
		// A new edition of a.snmap, covering a smaller area.
		byte[] edition = Files.readAllBytes(TestCharts.write(new File(served, "TEST1/a.snmap"),
				TestCharts.index("A", 50000, -1.3, 46.2, -1.1, 46.15), 0xff3080c0, 0xfff0e0a0).toPath());
		menu(list, R.id.action_refresh);
		// Waits until the refreshed catalogue lists the new size of a.snmap and the download
		// button is enabled again.
		waitFor(() -> pack(list, 0).getCharts().stream().anyMatch(c -> ((ChartEntry) c).fileSize == edition.length)
				&& row(list, 0).findViewById(R.id.butdownload).isEnabled());
		((ListView) list.findViewById(R.id.listView01)).performItemClick(row(list, 0), 0, 0);
		row(list, 0).findViewById(R.id.butdownload).performClick();
		waitFor(() -> !catalogue(manager, curlib).equals(before));
		idle(200);
		assertArrayEquals(edition, Files.readAllBytes(new File(charts, "TEST1/a.snmap").toPath()));
		List<String> after = catalogue(manager, curlib);
		assertEquals(after.toString(), 2, after.size());
		// The new edition replaces the old a.snmap line rather than adding one, so there are still
		// two lines.
		assertEquals(after.toString(), 1, after.stream().filter(l -> l.startsWith("a.snmap;")).count());
		// The chart-library dialog's OK loads the catalogue again from curlib.mlb.
		shadowOf(app).clickMenuItem(R.id.action_chartslib);
		idle(100);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(2, ChartInstallTest.chartCount(app));
	}

	/** The lines of curlib.mlb, read under the lock its catalog writes it with, so never half-written. */
	static List<String> catalogue(ChartManager manager, File curlib) {
		synchronized (manager.catalogFor(curlib.getParentFile())) {
			try {
				// A missing curlib.mlb reads as no lines.
				return curlib.isFile() ? Files.readAllLines(curlib.toPath()) : List.of();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void aReloadedChartIsKeptWhileItsFolderIsBrowsedAgainOrCouldNotBeListed() throws Exception {
		startApp();
		File lib = new File(charts, "LIB"), a = writeChart(new File(lib, "a.snmap"), "A");
		ChartManager manager = new ChartManager();
		// A separate ChartManager, apart from the activity's, loads the folder; waitFor runs until
		// the chart is counted.
		manager.loadFolder(lib.getPath(), false);
		waitFor(() -> manager.chartCount() == 1);
		// Browsing the folder again is under way while the chart is reloaded; once browsing ends,
		// the chart is still counted once.
		manager.browseFolder(lib.getPath(), true);
		assertNotNull(new ChartReloadTask(manager).doInBackground(a.getPath()));
		waitFor(() -> manager.browsingFolders.isEmpty());
		assertEquals(1, manager.chartCount());

		File gone = new File(charts, "GONE");
		ChartCatalog catalog = manager.catalogFor(gone);
		// The folder does not exist yet, so browsing it gives null.
		assertEquals(null, ChartCatalog.browseFolder(catalog));
		File b = writeChart(new File(gone, "b.snmap"), "B");
		ChartCatalog.loadCatalogIfNeeded(catalog);
		// Reloading a chart into that catalogue still records it in curlib.mlb.
		assertNotNull(ChartCatalog.reloadChart(catalog, b.getPath()));
		assertEquals(1, catalogue(manager, new File(gone, "curlib.mlb")).size());
	}

	@Test
	public void downloadListShowsDownloadsWithStatusAndProgress() throws Exception {
		DLChartsListActivity list = openList(startApp());
		waitFor(() -> count(list) == 1);
		// Removing b.snmap from the server makes its download fail with 404 while a.snmap
		// succeeds.
		new File(served, "TEST1/b.snmap").delete();
		((ListView) list.findViewById(R.id.listView01)).performItemClick(row(list, 0), 0, 0);
		row(list, 0).findViewById(R.id.butdownload).performClick();
		ChartPack pack = pack(list, 0);
		waitFor(() -> pack.getInstalledCount() == 1 && pack.getFailedCount() == 1);
		menu(list, R.id.action_showdownloadlist);
		Activity downloads = open(DownloadListActivity.class, shadowOf(list).getNextStartedActivity());
		// One row, for the failed b.snmap.
		assertEquals(1, count(downloads));
		View r = row(downloads, 0);
		assertEquals("TEST1/b.snmap", text(r, R.id.chartname));
		assertEquals("failed: undocumented reason 404", text(r, R.id.status));
		assertEquals("0%", text(r, R.id.progtext));
		// The catalogue downloaded again is read from its own row, not from the failed one listed first.
		Files.writeString(new File(served, "TEST1/pack.properties").toPath(), "title=Test pack 2\n");
		menu(list, R.id.action_refresh);
		waitFor(() -> "Test pack 2".equals(ChartPackRegistry.getInstance().getPack(0).getTitle()));
	}

	@Test
	public void purchaseAndOrderButtonsOpenTheShopWithVersionLanguageAndProductCode() {
		// The stored product code is passed to the shop as CP.
		prefs().putString("lic_codeproduit", "CP42").commit();
		DLChartsListActivity list = openList(startApp());
		waitFor(() -> count(list) == 1);
		((ListView) list.findViewById(R.id.listView01)).performItemClick(row(list, 0), 0, 0);
		View purchase = row(list, 0).findViewById(R.id.butpurchase);
		assertEquals(View.VISIBLE, purchase.getVisibility());
		purchase.performClick();
		Intent order = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, order.getAction());
		assertEquals("https://www.chartapp.example/order_UPDATE_TEST1?version=1.0.0&build=100&LNG=en&CP=CP42",
				order.getDataString());
		menu(list, R.id.action_orderpacks);
		assertEquals("https://www.chartapp.example/link.php?u=PackRaster.php&v=compagnon&l=en&CP=CP42",
				shadowOf(list).getNextStartedActivity().getDataString());
	}

	// ---- rules the jobs rest on

	@Test
	public void chartsEquallyFarFromTheWantedScaleCompareEqual() {
		// Charts are ranked by how far their scale lies from 1000 as a ratio: 500 and 2000 are
		// both a factor of 2 away and compare equal, while 900 is nearer than 500 and sorts first.
		ScaleComparator byScale = new ScaleComparator(1000);
		// unflatten takes a name;scale;bounds line and a folder.
		ChartReference half = ChartReference.unflatten("h.snmap;500;0 0 1 1", "/c");
		ChartReference twice = ChartReference.unflatten("t.snmap;2000;0 0 1 1", "/c");
		assertEquals(0, byScale.compare(half, twice));
		assertEquals(0, byScale.compare(twice, half));
		assertTrue(byScale.compare(ChartReference.unflatten("n.snmap;900;0 0 1 1", "/c"), half) < 0);
	}

	@Test
	public void catalogueParserMergesPacksByIdAndResetsMessages() throws Exception {
		startApp();
		ChartPackRegistry registry = ChartPackRegistry.getInstance();
		// The pack without an id is dropped, leaving P1 and P2. The fsize 12x does not parse and
		// counts as 0, so P1's total is the 1048576 bytes of a.snmap. legalNotice.txt is taken
		// over the DE notice, and only the text true makes a pack available.
		assertTrue(registry.parseDocument(xml("<r><err>E1</err><msg>M1</msg><pack id='P1'><title>One</title>"
				+ "<isavailable>true</isavailable><charts><chart fname='a.snmap' md5='m' fsize='1048576' mtime='7'/>"
				+ "<chart fname='b.snmap' fsize='12x'/></charts><meta><file fname='legalNotice-DE.txt'>de</file>"
				+ "<file fname='legalNotice.txt'>en</file></meta></pack><pack><title>no id</title></pack>"
				+ "<pack id='P2'><isavailable>yes</isavailable></pack></r>")));
		assertEquals("E1", registry.getErrorMessage());
		assertEquals("M1", registry.getInfoMessage());
		assertEquals(2, registry.getPackCount());
		ChartPack p1 = registry.getPack(0);
		assertEquals(2, p1.getChartCount());
		assertEquals(1048576, p1.getTotalSize());
		assertEquals(0L, (long) ((ChartEntry) p1.getCharts().get(1)).fileSize);
		assertEquals("en", p1.getLegalNotice());
		assertTrue(p1.isDownloadable());
		assertFalse(registry.getPack(1).isAvailable());

		// Parsing again resets the error message and merges P1 by its id instead of adding a third
		// pack.
		assertTrue(registry.parseDocument(xml("<r><pack id='P1'><title>One again</title></pack></r>")));
		assertEquals(null, registry.getErrorMessage());
		assertEquals(2, registry.getPackCount());
		assertEquals("One again", registry.getPack(0).getTitle());
	}

	private static org.w3c.dom.Document xml(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void sizeAndMd5CheckDecidesWhetherAChartIsAlreadyInstalled() throws Exception {
		File f = tmp.newFile("c.snmap");
		Files.writeString(f.toPath(), "chart bytes");
		Md5Checker checker = new Md5Checker();
		// The reference digest is lower-case hex; BigInteger drops leading zeros, so it is padded
		// back to 32 digits.
		String real = new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5")
				.digest(Files.readAllBytes(f.toPath()))).toString(16);
		real = String.format("%32s", real).replace(' ', '0');
		// A missing file, or a size other than the file's 11 bytes, fails.
		assertFalse(checker.verifyFile(new File(tmp.getRoot(), "none.snmap"), 11, real));
		assertFalse(checker.verifyFile(f, 12, real));
		// Without an MD5 the size alone decides, the hex is compared case-insensitively, and a
		// size of 0 skips the size check; with neither size nor MD5, the file fails.
		assertTrue(checker.verifyFile(f, 11, null));
		assertTrue(checker.verifyFile(f, 11, real.toUpperCase()));
		assertTrue(checker.verifyFile(f, 0, real));
		assertFalse(checker.verifyFile(f, 11, "00000000000000000000000000000000"));
		assertFalse(checker.verifyFile(f, 0, null));
		// Same length, new content and a later timestamp: the digest no longer matches.
		Files.writeString(f.toPath(), "chart bytez");
		f.setLastModified(f.lastModified() + 5000);
		assertFalse(checker.verifyFile(f, 11, real));
	}
}
