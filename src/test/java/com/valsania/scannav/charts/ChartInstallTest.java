/*
 * Tests installing chart files the user already has. This covers the menu path from the pack list
 * through the file browser, library dialog and legal notice to ChartInstallerService, as well as
 * the installer's path rules, the exe payload extractor and IntentHolder's serialisation. Each
 * test gets a fresh charts folder and server whose URLs go into the preferences, plus a receiver
 * that collects the installer's result broadcasts for results(). Teardown destroys the list screen
 * if it is still alive, closes the chart download manager and server, and resets
 * StandInDownloadManager, so nothing carries into the next test.
 */
package com.valsania.scannav.charts;

import static com.valsania.scannav.charts.ChartPacksTest.count;
import static com.valsania.scannav.charts.ChartPacksTest.latestDialog;
import static com.valsania.scannav.charts.ChartPacksTest.menu;
import static com.valsania.scannav.charts.ChartPacksTest.prefs;
import static com.valsania.scannav.charts.ChartPacksTest.waitFor;
import static com.valsania.scannav.charts.ChartPacksTest.writeChart;
import static com.valsania.scannav.charts.ChartPacksTest.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.valsania.scannav.AppTestBase;
import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.geo.ZipPayloadExtractor;
import com.valsania.scannav.services.ChartInstallerService;
import com.valsania.scannav.services.IntentHolder;
import com.valsania.scannav.standin.StandInChartServer;
import com.valsania.scannav.standin.StandInDownloadManager;
import com.valsania.scannav.widgets.FileDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Installing charts from a local zip or exe file, and the checks of the installer. */
@Config(shadows = StandInDownloadManager.class)
public class ChartInstallTest extends AppTestBase {
	/**
	 * Action of the installer's result broadcasts; the receiver registered in serve() listens for
	 * it.
	 */
	static final String RESULTS = "com.valsania.scannav.services.chartinstaller.results";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File charts;
	StandInChartServer server;
	/**
	 * Set only by the test that opens the pack list; teardown destroys it when it is still alive.
	 */
	ActivityController<DLChartsListActivity> listScreen;

	@Before
	public void serve() throws IOException {
		charts = tmp.newFolder("charts");
		server = new StandInChartServer(tmp.newFolder("server"));
		prefs().putString("pref_chartsdir", charts.getPath()).putString("pref_packlistserver", server.getBaseUrl())
				.putString("pref_chartserver", server.getBaseUrl()).commit();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(RESULTS));
	}

	@After
	public void stopServer() {
		if (listScreen != null && !listScreen.get().isDestroyed())
			listScreen.pause().stop().destroy();
		// May return null, hence the check before close().
		ChartDownloadManager cdm = ChartDownloadManager.getOrCreateInstance(false);
		if (cdm != null)
			cdm.close();
		server.close();
		// Clears the shadow download manager's state, which is shared between tests.
		StandInDownloadManager.reset();
	}

	/** A self-extracting file: a stub, the zip, then the 92-byte trailer with offset, size and signature. */
	static byte[] exe(byte[] payload) {
		// Layout: 512 stub bytes starting with MZ, the payload at offset 512, then the trailer; a
		// 300-byte payload gives 904 bytes, with the trailer from 812.
		byte[] b = new byte[512 + payload.length + 92];
		b[0] = 'M';
		b[1] = 'Z';
		System.arraycopy(payload, 0, b, 512, payload.length);
		int t = 512 + payload.length;
		// Trailer bytes 80..83 and 84..87 hold the payload offset and length little-endian, byte i
		// being the value shifted right by 8·i; bytes 88..91 hold the signature the extractor
		// checks.
		for (int i = 0; i < 4; i++) {
			b[t + 80 + i] = (byte) (512 >> (8 * i));
			b[t + 84 + i] = (byte) (payload.length >> (8 * i));
			b[t + 88 + i] = (byte) (0xDD - 0x11 * i);
		}
		return b;
	}

	/** The installer's result broadcasts, as received on the main looper (the service sends them from its worker). */
	private final List<Intent> received = new ArrayList<Intent>();

	List<Intent> results(int operation) {
		// Picks the broadcasts whose "operation" extra matches; a broadcast without it reads as -1
		// and never matches a code used here.
		return received.stream().filter(i -> i.getIntExtra("operation", -1) == operation).collect(Collectors.toList());
	}

	static ChartManager chartManager(ScanNavActivity app) {
		try {
			// chartManager is private in ScanNavActivity, so it is read by reflection; a missing
			// field fails the test.
			java.lang.reflect.Field f = ScanNavActivity.class.getDeclaredField("chartManager");
			f.setAccessible(true);
			return (ChartManager) f.get(app);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int chartCount(ScanNavActivity app) {
		return chartManager(app).chartCount();
	}

	@Test
	public void existingChartsFromAZipAreInstalledIntoANewLibraryAndLoaded() throws Exception {
		File zip = tmp.newFile("mycharts.zip");
		// The zip holds one chart, a legal notice and a readme, and the test expects one chart
		// installed and one file skipped.
		Files.write(zip.toPath(), zip("north.snmap", Files.readAllBytes(writeChart(tmp.newFile("n.snmap"), "N").toPath()),
				"legalNotice.txt", "Not for navigation", "readme.txt", "x"));
		ScanNavActivity app = startApp();
		shadowOf(app).clickMenuItem(R.id.action_dlinstcharts);
		listScreen = Robolectric.buildActivity(DLChartsListActivity.class,
				shadowOf(app).getNextStartedActivityForResult().intent).setup();
		Activity list = listScreen.get();
		menu(list, R.id.action_instexistingcharts);
		ShadowActivity.IntentForResult browse = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(FileDialog.class.getName(), browse.intent.getComponent().getClassName());
		assertArrayEquals(new String[] { "zip", "exe" }, browse.intent.getStringArrayExtra("FORMAT_FILTER"));
		// A cancelled browse starts nothing; the menu is opened again for the real pick.
		shadowOf(list).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);
		menu(list, R.id.action_instexistingcharts);
		browse = shadowOf(list).getNextStartedActivityForResult();
		shadowOf(list).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", zip.getPath()));
		idle(10);

		ChartInstallDialog dialog = (ChartInstallDialog) latestDialog();
		// The library spinner proposes the zip's name without its extension.
		assertEquals("mycharts", dialog.chartLibSpinner.getSelectedValue());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		AlertDialog notice = latestDialog();
		// The notice's text comes from legalNotice.txt inside the zip and must be accepted before
		// the install starts.
		assertEquals("Not for navigation", shadowOf(notice).getMessage());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// Robolectric only records started services, so the service is built and run here from the
		// recorded intent.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(new File(charts, "mycharts").getPath(), start.getStringExtra("destdir"));
		Robolectric.buildService(ChartInstallerService.class, start).create().startCommand(0, 1);

		waitFor(() -> shadowOf(latestDialog()).getTitle().equals(list.getString(R.string.installresults)));
		String shown = shadowOf(latestDialog()).getMessage().toString();
		assertTrue(shown, shown.contains(list.getString(R.string.installedok) + "1\n"));
		assertTrue(shown, shown.contains(list.getString(R.string.installedskipped) + "1\n"));
		assertEquals(1, results(1).size());
		// There are three operation-2 broadcasts, as many as the zip has entries.
		assertEquals(3, results(2).size());
		assertTrue(new File(charts, "mycharts/north.snmap").isFile());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("pref_chartliblist", null)
				.contains("mycharts"));
		// The new library is loaded by the main activity's chart manager, and the list gains its
		// row.
		waitFor(() -> chartCount(app) == 1);
		assertEquals(1, count(list));
	}

	@Test
	public void testServiceHolderIsWrittenWithItsIntent() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The intent and its extra must survive Java serialisation.
			out.writeObject(new IntentHolder(null, new Intent("x").putExtra("TESTNUM", 7)));
		}
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(7, ((IntentHolder) back).getIntent().getIntExtra("TESTNUM", -1));
	}

	@Test
	public void aZipEntryInTheDestinationsOwnFolderIsInstalledIntoThatFolder() throws Exception {
		startApp();
		byte[] chart = Files.readAllBytes(writeChart(tmp.newFile("n.snmap"), "N").toPath());
		File dest = new File(charts, "lib");
		// An entry under a folder named like the destination, lib/ here, drops that folder; other
		// folders such as sub/ are kept, and the paths come back in entry order.
		List<?> names = new ChartInstaller().installZip("pack.zip",
				new ByteArrayInputStream(zip("lib/north.snmap", chart, "sub/south.snmap", chart)), dest.getPath());
		assertEquals(List.of(new File(dest, "north.snmap").getPath(), new File(dest, "sub/south.snmap").getPath()), names);
	}

	@Test
	public void installerServiceUnpacksAnExePayloadAndRejectsBadPathsAndCharts() throws Exception {
		byte[] good = Files.readAllBytes(writeChart(tmp.newFile("g.snmap"), "G").toPath());
		// Of these entries only lib/good.snmap installs. ../evil.snmap, bad.snmap (header not
		// SCNV), keyed.snmap (KEY line), single.snmap (index without tile) and noindex.snmap fail,
		// five in all. notes.txt is skipped and legalNotice.txt is counted in neither.
		byte[] payload = zip("lib/good.snmap", good, "../evil.snmap", good,
				"bad.snmap", zip("index", "XXXX 1\n", "tile.png", "x"),
				"keyed.snmap", zip("index", "SCNV 1\nKEY=ABC\n", "tile.png", "x"),
				"single.snmap", zip("index", "SCNV 1\n"), "noindex.snmap", zip("a", "x", "b", "y"),
				"notes.txt", "n", "legalNotice.txt", "L");
		File exe = tmp.newFile("pack.exe");
		Files.write(exe.toPath(), exe(payload));
		File dest = new File(charts, "lib");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartInstallerService.class)
				.putExtra("filename", exe.getPath()).putExtra("destdir", dest.getPath());
		Robolectric.buildService(ChartInstallerService.class, intent).create().startCommand(0, 1);
		waitFor(() -> results(0).size() == 1);

		Intent r = results(0).get(0);
		assertEquals(1, r.getIntExtra("ninstalled", -1));
		assertEquals(5, r.getIntExtra("nfailed", -1));
		assertEquals(1, r.getIntExtra("nskipped", -1));
		assertArrayEquals(good, Files.readAllBytes(new File(dest, "good.snmap").toPath()));
		// The lib/ prefix was dropped, and the ../ entry wrote nothing outside the destination.
		assertFalse(new File(dest, "lib").exists());
		assertFalse(new File(charts, "evil.snmap").exists());
		// The zip extracted next to the exe is deleted after the install.
		assertFalse(new File(exe.getPath() + ".temp.zip").exists());
		// Failed charts are not left behind, and the legal notice is not written into the library.
		assertEquals(List.of("good.snmap"), List.of(dest.list()));
		String text = r.getStringExtra("result");
		for (int id : new int[] { R.string.msg_badchartformat, R.string.msg_protectedchart, R.string.msg_missingindex })
			assertTrue(text, text.contains(RuntimeEnvironment.getApplication().getString(id)));
		assertTrue(text, text.contains("../evil.snmap : FAILED"));
		// The checked charts are no longer held open.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().startsWith(charts.getCanonicalPath()));
	}

	@Test
	public void payloadExtractorNeedsTheSignatureTrailer() throws Exception {
		byte[] payload = zip("a.snmap", "chart");
		File exe = tmp.newFile("a.exe"), out = new File(tmp.getRoot(), "a.zip");
		byte[] bytes = exe(payload);
		Files.write(exe.toPath(), bytes);
		// The payload is copied out byte for byte when the trailer's signature matches.
		assertTrue(new ZipPayloadExtractor().extractPayload(exe.getPath(), out.getPath()));
		assertArrayEquals(payload, Files.readAllBytes(out.toPath()));

		// The last byte is the trailer's last signature byte; zeroing it makes extraction fail
		// without leaving an output file.
		bytes[bytes.length - 1] = 0;
		Files.write(exe.toPath(), bytes);
		out.delete();
		assertFalse(new ZipPayloadExtractor().extractPayload(exe.getPath(), out.getPath()));
		assertFalse(out.exists());
		// A file shorter than the trailer is refused too.
		Files.write(exe.toPath(), new byte[10]);
		assertFalse(new ZipPayloadExtractor().extractPayload(exe.getPath(), out.getPath()));
	}
}
