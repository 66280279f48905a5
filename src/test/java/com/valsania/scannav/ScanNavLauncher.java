/*
 * Runs the app as the host would and reports what it shows; it checks nothing. start() serves the
 * chosen chart-pack folder, or an empty temporary one, together with a licence server on loopback,
 * commits their base URLs into the default preferences, then hands over to show(). show() grants
 * permissions, builds and resumes ScanNavActivity, and lets the paused main looper run two seconds
 * of simulated time. It then draws the decor view into a PNG and prints the visible named views
 * and any alert dialog still showing. Both servers close when show() returns, so all app work must
 * happen inside it.
 */
package com.valsania.scannav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valsania.scannav.standin.LicenceServer;
import com.valsania.scannav.standin.StandInChartServer;
import com.valsania.scannav.standin.StandInDownloadManager;

/**
 * Starts the app the way the host does: starts the stand-in chart pack and licence servers on
 * loopback and points the server preferences at them, grants the runtime permissions, builds
 * ScanNavActivity, lets the main looper run for two seconds, writes the window to
 * target/scannav.png and prints what the main screen shows. Not a test: run it with
 * mvn test -Dtest=ScanNavLauncher [-Dscannav.chartpacks=FOLDER] (the folder the pack server serves).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInDownloadManager.class)
public class ScanNavLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String packs = System.getProperty("scannav.chartpacks");
		// Without the property an empty temporary folder is served, so the pack server offers no
		// packs.
		File packsDir = packs != null ? new File(packs) : Files.createTempDirectory("chartpacks").toFile();
		try (StandInChartServer packServer = new StandInChartServer(packsDir);
				LicenceServer licenceServer = new LicenceServer()) {
			// commit() writes synchronously, so the three server URLs are stored before the
			// activity is built below.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("pref_packlistserver", packServer.getBaseUrl())
					.putString("pref_chartserver", packServer.getBaseUrl())
					.putString("pref_licenceserver", licenceServer.getBaseUrl()).commit();
			System.out.println("Chart pack stand-in server for " + packsDir + " at " + packServer.getBaseUrl()
					+ ", licence stand-in server at " + licenceServer.getBaseUrl());
			show(app);
		}
	}

	private static void show(Application app) throws Exception {
		// Granting these up front lets the app's permission checks pass without any request being
		// answered.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.BLUETOOTH_ADMIN);
		ScanNavActivity activity = Robolectric.buildActivity(ScanNavActivity.class).setup().get();
		// idleFor advances the main looper's clock by two seconds and runs every task due in that
		// time; work on other threads is not waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View root = activity.getWindow().getDecorView();
		// The decor view has its laid-out size by now; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/scannav.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("ScanNav main screen (" + root.getWidth() + "x" + root.getHeight() + "), picture in "
				+ png.getAbsolutePath());
		describe(root, "  ");
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}
	}

	/**
	 * Prints the visible subtree: a view that is not VISIBLE is skipped with all its children,
	 * only views with an id are printed, and the indent deepens only below printed views, so
	 * unnamed containers add no level.
	 */
	private static void describe(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v.getId() != View.NO_ID) {
			String name = v.getResources().getResourceEntryName(v.getId());
			String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
			System.out.println(indent + name + " (" + v.getClass().getSimpleName() + ")" + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), v.getId() != View.NO_ID ? indent + "  " : indent);
	}
}
