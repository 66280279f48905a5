/*
 * Opens FileDialog the way the app's menus do and works it through its views. open clicks the GPX
 * import or export menu item, takes the intent the app started for a result and builds FileDialog
 * from it, so each test sees the extras the app really sends. rows, clickRow, shownPath and click
 * then read and drive the dialog's list, path label and buttons. The import test hands the
 * dialog's result back to the app and polls until the chosen GPX waypoint appears as a layer.
 */
package com.valsania.scannav.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsania.scannav.AppTestBase;
import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.graphics.MLWaypoint;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The file browser as the GPX import and export menus open it. */
public class FileDialogTest extends AppTestBase {

	private ScanNavActivity app;
	/**
	 * Replaced at each open, so the checks after a second open look at the newest FileDialog.
	 */
	private FileDialog dialog;

	/** Opens FileDialog with the intent the given menu item starts. */
	private Intent open(int menuItem) {
		shadowOf(app).clickMenuItem(menuItem);
		// getNextStartedActivityForResult takes the intent out of the queue, so each open needs
		// its own menu click.
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
		return request;
	}

	/**
	 * Joins each row's key with spaces, in list order. The keys are the shown entries: / and ../
	 * first, then folder and file names.
	 */
	private String rows() {
		StringBuilder names = new StringBuilder();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("key")).append(' ');
		return names.toString().trim();
	}

	private void clickRow(String name) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("key"))) {
				// performItemClick needs a row view; getView with no recycled view builds one, and
				// the position doubles as the id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		// Reached only when no row matched; the message lists the rows that were there.
		fail(name + " not in " + rows());
	}

	private String shownPath() {
		return ((TextView) dialog.findViewById(R.id.path)).getText().toString();
	}

	private void click(int id) {
		dialog.findViewById(id).performClick();
	}

	@Test
	public void openModeBrowsesFoldersAndPicksAFileToImport() throws Exception {
		app = startApp();
		File base = new File(MLPreferences.getFilesDirPath(true));
		File sub = new File(base, "sub");
		sub.mkdirs();
		Files.write(new File(base, "a.gpx").toPath(), "<gpx/>".getBytes());
		Files.write(new File(base, "notes.txt").toPath(), "x".getBytes());
		Files.write(new File(sub, "B.GPX").toPath(),
				"<gpx><wpt lat=\"46.1\" lon=\"-1.1\"><name>Picked</name></wpt></gpx>".getBytes());
		Intent request = open(R.id.action_insertgpx);
		// Open mode hides the New button.
		assertEquals(View.GONE, dialog.findViewById(R.id.fdButtonNew).getVisibility());
		assertTrue(shownPath().endsWith(": " + base.getPath()));
		// notes.txt is filtered out, and sub is listed before a.gpx, so folders come before files.
		assertEquals("/ ../ sub a.gpx", rows());
		// Select stays disabled until a file is chosen.
		assertFalse(dialog.findViewById(R.id.fdButtonSelect).isEnabled());

		clickRow("sub");
		assertTrue(shownPath().endsWith(sub.getPath()));
		// B.GPX in capitals is listed, so the extension match ignores case.
		assertEquals("/ ../ B.GPX", rows());
		clickRow("../");
		assertEquals("/ ../ sub a.gpx", rows());
		clickRow("sub");
		clickRow("B.GPX");
		assertTrue(dialog.findViewById(R.id.fdButtonSelect).isEnabled());
		click(R.id.fdButtonSelect);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		// RESULT_PATH holds the full file path and RESULT_DIR its folder.
		assertEquals(new File(sub, "B.GPX").getPath(), result.getStringExtra("RESULT_PATH"));
		assertEquals(sub.getPath(), result.getStringExtra("RESULT_DIR"));

		// The app gets the result as for onActivityResult and imports later, so the waypoint
		// layers are polled with eventually until one appears.
		shadowOf(app).receiveResult(request, Activity.RESULT_OK, result);
		ArrayList<Object> wps = new ArrayList<>();
		assertTrue(eventually(() -> {
			ScanNavActivity.collectLayers(MLWaypoint.class, wps);
			return !wps.isEmpty();
		}));
		assertEquals("Picked", ((MLWaypoint) wps.get(0)).getName());
	}

	@Test
	public void shortcutsJumpToTheirFolders() {
		app = startApp();
		open(R.id.action_insertgpx);
		GridView grid = dialog.findViewById(R.id.shortcuts);
		ArrayList<String> labels = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			labels.add((String) ((Map<?, ?>) grid.getAdapter().getItem(i)).get("key"));
		int files = labels.indexOf(app.getString(R.string.stdfolders_filesdir));
		// Downloads is the first shortcut, and an SD0 entry must also exist.
		assertEquals(app.getString(R.string.stdfolders_downloads), labels.get(0));
		assertTrue(labels.contains("SD0"));
		View cell = grid.getAdapter().getView(files, null, grid);
		// The click goes through the grid's own item listener, with a cell built by the adapter
		// for that position.
		grid.getOnItemClickListener().onItemClick(grid, cell, files, files);
		File target = new File(app.getFilesDir().getParentFile(), "files");
		assertTrue(shownPath(), shownPath().endsWith(": " + target.getPath()));
	}

	@Test
	public void anUnlistableStartPathShowsTheAppFilesFolderItLists() throws Exception {
		app = startApp();
		File ext = app.getExternalFilesDir(null), plain = new File(ext, "in.gpx");
		Files.write(plain.toPath(), "<gpx/>".getBytes());
		// START_PATH names a file, which cannot be listed. The dialog shows the external files
		// folder that holds it and lists in.gpx there.
		dialog = Robolectric.buildActivity(FileDialog.class, new Intent().putExtra("START_PATH", plain.getPath())).setup().get();
		assertTrue(shownPath(), shownPath().endsWith(": " + ext.getPath()));
		assertEquals("/ ../ in.gpx", rows());
	}

	@Test
	public void saveModeTakesATypedNameAndCancelReturnsNothing() throws Exception {
		app = startApp();
		open(R.id.action_exportgpx);
		// Save mode shows the New button that opens the name panel.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.fdButtonNew).getVisibility());
		click(R.id.fdButtonNew);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.fdLinearLayoutCreate).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.fdLinearLayoutSelect).getVisibility());
		// Create with an empty name does nothing, so the dialog stays open.
		click(R.id.fdButtonCreate);
		assertFalse(dialog.isFinishing());
		dialog.fileNameEdit.setText("mytrip");
		click(R.id.fdButtonCreate);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		String base = MLPreferences.getFilesDirPath(false);
		// The typed name is appended to the start folder as it is, without a .gpx added.
		assertEquals(base + "/mytrip", shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));

		// Back closes the name panel first, then leaves with the folder.
		open(R.id.action_exportgpx);
		click(R.id.fdButtonNew);
		// onKeyDown is called directly, so this tests the dialog's own back handling.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.fdLinearLayoutSelect).getVisibility());
		assertFalse(dialog.isFinishing());
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		// Leaving with back sets RESULT_CANCELED but still returns an intent with the current
		// folder in RESULT_DIR.
		assertEquals(base, shadowOf(dialog).getResultIntent().getStringExtra("RESULT_DIR"));

		open(R.id.action_exportgpx);
		click(R.id.fdButtonCancel);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		// Cancel returns an intent too, but one with no RESULT_PATH.
		assertNull(shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}
}
