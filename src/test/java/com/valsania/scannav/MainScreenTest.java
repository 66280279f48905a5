/*
 * Robolectric tests of the main screen. They cover the menu button's popup and the options panel,
 * About and its order page, quitting with back, and zoom. They also cover the display toggles and
 * whether they persist, tool selection, crash reports offered at the next start, and the PDF
 * manual. Most tests open the popup with popup, pick items through its listener, find an
 * AlertDialog by its message text with shownDialog and press its buttons. The main looper is idled
 * after each step so that posted work runs before the checks.
 */
package com.valsania.scannav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs: menus, About, quit, zoom, toggles, tools, crash reports, documentation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestBase {

	/** Opens the popup of the menu button as the user does and returns it. */
	private PopupMenu popup(ScanNavActivity a) {
		// The latest popup is taken after the click, so each call returns a newly shown popup
		// whose items reflect the current state.
		a.findViewById(R.id.but_menu).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(p).isShowing());
		return p;
	}

	/** Picks an item of the menu button's popup. */
	private void pick(ScanNavActivity a, int id) {
		PopupMenu p = popup(a);
		// The item goes straight to the popup's listener, which must report it handled; idle then
		// runs any work the item posted.
		assertTrue(shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id)));
		idle(10);
	}

	private static AlertDialog shownDialog(CharSequence message) {
		// Only dialogs still showing count, and the first whose message contains the text is
		// returned; null when none, so assertNotNull checks the dialog appeared. String.valueOf
		// covers dialogs without a message.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(message))
				return (AlertDialog) d;
		return null;
	}

	private static Object tool(ScanNavActivity a) {
		// Reads the view's private gestureHandler, the touch handler of the current tool; the
		// select tool leaves it null.
		return ReflectionHelpers.getField(a.navView, "gestureHandler");
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle(10);
	}

	@Test
	public void menuButtonOpensThePopupAndTheOptionsMenuInflates() {
		ScanNavActivity a = startApp();
		assertNotNull(popup(a).getMenu().findItem(R.id.action_about));
		// A MenuBuilder lets the options panel be created directly, without a window showing it.
		Menu options = new MenuBuilder(a);
		assertTrue(a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options));
		assertNotNull(options.findItem(R.id.action_zoomin));
		assertNotNull(options.findItem(R.id.tool_addwp));
	}

	@Test
	public void aboutShowsVersionAndUpdateButtonOpensOrderPage() {
		ScanNavActivity a = startApp();
		// The logo button opens About, which is found by its version and build line.
		a.findViewById(R.id.but_logoscannav).performClick();
		AlertDialog about = shownDialog("Version: 1.0.0\nN° build: 100");
		assertNotNull(about);
		assertTrue(String.valueOf(shadowOf(about).getMessage()).endsWith(a.getString(R.string.copyright)));
		press(about, DialogInterface.BUTTON_POSITIVE);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The positive button opens the order page with the version, build and language.
		assertEquals("http://www.chartapp.example/Compagnon?version=1.0.0&build=100&LNG=en", web.getDataString());
	}

	@Test
	public void backAtTaskRootAsksThenQuits() {
		ScanNavActivity a = startApp();
		// Only ACTION_DOWN is sent, and the activity asks before finishing.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = shownDialog(a.getString(R.string.really_quit));
		assertNotNull(ask);
		assertFalse(a.isFinishing());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void zoomButtonsAndMenuChangeTheScale() {
		ScanNavActivity a = startApp();
		// Each zoom step doubles or halves the chart matrix scale: s, then 2s from the plus
		// button, s and s/2 from two zoom-outs, s/4 from the minus button, and s/2 again from
		// zoom-in. The tolerance is relative to s.
		float s = ScanNavView.matrixScale(a.navView.chartMatrix);
		assertTrue(s > 0);
		a.findViewById(R.id.but_zoomplus).performClick();
		assertEquals(2 * s, ScanNavView.matrixScale(a.navView.chartMatrix), s * 1e-4);
		pick(a, R.id.action_zoomout);
		pick(a, R.id.action_zoomout);
		assertEquals(s / 2, ScanNavView.matrixScale(a.navView.chartMatrix), s * 1e-4);
		a.findViewById(R.id.but_zoommoins).performClick();
		pick(a, R.id.action_zoomin);
		assertEquals(s / 2, ScanNavView.matrixScale(a.navView.chartMatrix), s * 1e-4);
	}

	@Test
	public void togglesFlipAndShowTheirCheckInTheMenu() {
		ScanNavActivity a = startApp();
		View clock = a.findViewById(R.id.analogClock1);
		assertEquals(View.GONE, clock.getVisibility());
		int[] ids = { R.id.action_showclock, R.id.action_frames, R.id.action_chartboundaries, R.id.action_showdisplays };
		for (int id : ids) {
			// Before its pick only show displays is checked; each pick flips its item, so
			// afterwards only show displays is unchecked.
			assertEquals(id == R.id.action_showdisplays, popup(a).getMenu().findItem(id).isChecked());
			pick(a, id);
			assertEquals(id != R.id.action_showdisplays, popup(a).getMenu().findItem(id).isChecked());
		}
		// The clock is shown, and frames and chart boundaries are on after their toggles.
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertTrue(ScanNavActivity.isFramesShown());
		assertTrue(ScanNavActivity.isCoverageShown());
	}

	@Test
	public void toolButtonsAndMenuSetTheToolAndHighlightTheButton() {
		ScanNavActivity a = startApp();
		View wp = a.findViewById(R.id.tool_waypoint), sel = a.findViewById(R.id.tool_select);
		wp.performClick();
		assertEquals(R.id.tool_waypoint, a.navView.getCurrentTool());
		assertTrue(tool(a) instanceof WaypointTouchListener);
		// The active tool's button gets the highlight color and the others a zero color.
		assertEquals(0x8033B5E5, ((GradientDrawable) wp.getBackground()).getColor().getDefaultColor());
		assertEquals(0, ((GradientDrawable) sel.getBackground()).getColor().getDefaultColor());
		// Tools can also be chosen from the menu; the route tool installs a RouteTool handler.
		pick(a, R.id.tool_addroute);
		assertTrue(tool(a) instanceof RouteTool);
		a.findViewById(R.id.tool_select).performClick();
		// The select tool removes the handler and takes the highlight.
		assertNull(tool(a));
		assertEquals(0x8033B5E5, ((GradientDrawable) sel.getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void documentationExtractsThePdfAndOpensAViewer() throws Exception {
		ScanNavActivity a = startApp();
		// The PDF asset is copied to a file and the viewer intent points at that file, so its
		// bytes must equal the asset's.
		pick(a, R.id.action_documentation);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		byte[] pdf;
		try (InputStream in = a.getAssets().open("pdf/DocSNCompagnon.pdf")) {
			pdf = in.readAllBytes();
		}
		assertArrayEquals(pdf, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
		// The online manual link carries the build and language.
		pick(a, R.id.action_onlinedocumentation);
		assertEquals("https://docs.example/manual.pdf?v=b100&LNG=en", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void crashReportIsOfferedAtNextStartAndSentByMail() throws Exception {
		// A .stacktrace file left in the files folder before start is what makes the app offer a
		// report.
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stack-7.stacktrace");
		Files.write(report.toPath(), "boom".getBytes());
		ScanNavActivity a = startApp();
		AlertDialog ask = shownDialog(a.getString(R.string.crash_report_dialog_prompt));
		assertNotNull(ask);
		// Sending puts an ACTION_SEND with the report text inside a chooser and deletes the
		// report.
		press(ask, DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
		assertFalse(report.exists());
	}

	@Test
	public void crashReportParkedForLaterIsOfferedFromTheMenu() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Files.write(new File(files, "stack-7.stacktrace").toPath(), "boom".getBytes());
		ScanNavActivity a = startApp();
		// The popup has no send-reports item while no report is parked.
		assertNull(popup(a).getMenu().findItem(R.id.action_sendreports));
		// The neutral button parks the report in the later folder and sends nothing.
		press(shownDialog(a.getString(R.string.crash_report_dialog_prompt)), DialogInterface.BUTTON_NEUTRAL);
		File parked = new File(files, "later/stack-7.stacktrace");
		assertTrue(parked.exists());
		assertFalse(new File(files, "stack-7.stacktrace").exists());
		assertNull(shadowOf(a).getNextStartedActivity());
		Menu options = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
		int size = options.size();
		// Preparing the panel twice must add the send-reports item only once.
		for (int i = 0; i < 2; i++)
			a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
		assertEquals(size + 1, options.size());
		assertNotNull(options.findItem(R.id.action_sendreports));
		pick(a, R.id.action_sendreports);
		AlertDialog ask = shownDialog(a.getString(R.string.crash_report_parked_dialog_prompt));
		// The parked prompt hides its neutral button, since the report is already parked.
		assertEquals(View.GONE, ask.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// In the mail text, the part after the separator is the report followed by three newlines.
		assertEquals("boom\n\n\n", send.getStringExtra(Intent.EXTRA_TEXT).split("=====================\n ")[1]);
		assertFalse(parked.exists());
		// Once the report is sent, the item is gone from the popup.
		assertNull(popup(a).getMenu().findItem(R.id.action_sendreports));
	}

	@Test
	public void crashWritesAReportThatTheNextStartOffersAndNoDeletes() throws Exception {
		Throwable[] forwarded = new Throwable[1];
		// Set before the app starts so that the app's crash handler can forward to it; the test
		// checks the exception reaches it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded[0] = e);
		startApp();
		// The exception thrown on this thread goes to the crash handler; join waits at most 10 s.
		Thread crash = new Thread(() -> { throw new IllegalStateException("kaboom"); });
		crash.start();
		crash.join(10000);
		assertTrue(forwarded[0] instanceof IllegalStateException);
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		File[] reports = files.listFiles((d, n) -> n.endsWith(".stacktrace"));
		assertEquals(1, reports.length);
		String text = new String(Files.readAllBytes(reports[0].toPath()));
		// The written report holds the exception and the version and build line.
		assertTrue(text.contains("java.lang.IllegalStateException: kaboom") && text.contains("Version : 1.0.0  build: 100"));
		controller.pause().stop().destroy();
		ScanNavActivity a = startApp();
		// Declining deletes the report without parking or sending it.
		press(shownDialog(a.getString(R.string.crash_report_dialog_prompt)), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(reports[0].exists());
		assertFalse(new File(files, "later/" + reports[0].getName()).exists());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aboutFromTheMenuAddsTheProductCodeToTheOrderPage() {
		// commit stores the product code before the app starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lic_codeproduit", "CP42").commit();
		ScanNavActivity a = startApp();
		pick(a, R.id.action_about);
		AlertDialog about = shownDialog(a.getString(R.string.copyright));
		// The negative button closes About without opening a page.
		press(about, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(about.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		pick(a, R.id.action_about);
		press(shownDialog(a.getString(R.string.copyright)), DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://www.chartapp.example/Compagnon?version=1.0.0&build=100&LNG=en&CP=CP42",
				shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void documentationFallsBackToTheProviderUriThenToTheOnlineManual() throws Exception {
		ScanNavActivity a = startApp();
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		pm.addActivityIfNotPresent(browser);
		pm.addIntentFilterForActivity(browser, web);
		// From here startActivity fails for intents that no registered activity handles, so the
		// PDF has no viewer while only the https browser exists.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		pick(a, R.id.action_documentation);
		// With no PDF viewer the app asks first and then opens the online manual in the browser.
		press(shownDialog(a.getString(R.string.confirm_onlinedoc)), DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://docs.example/manual.pdf?v=b100&LNG=en", shadowOf(a).getNextStartedActivity().getDataString());

		ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.Reader");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataScheme("content");
		pdf.addDataType("application/pdf");
		// A reader for content PDFs makes the app hand the file over through its provider.
		pm.addActivityIfNotPresent(reader);
		pm.addIntentFilterForActivity(reader, pdf);
		pick(a, R.id.action_documentation);
		Intent view = shadowOf(a).getNextStartedActivity();
		// The first 35 characters are the provider's content authority, and the viewer gets read
		// permission on the URI.
		assertEquals("content://com.example.app.provider/", view.getDataString().substring(0, 35));
		assertTrue(view.getDataString().endsWith("/DocSNCompagnon.pdf"));
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void togglesSurviveRecreationAndARestart() {
		ScanNavActivity a = startApp();
		int[] ids = { R.id.action_showclock, R.id.action_frames, R.id.action_chartboundaries, R.id.action_showdisplays };
		for (int id : ids)
			pick(a, id);
		// Round 0 recreates the activity as a configuration change does; round 1 destroys it and
		// starts anew. Both must keep all four toggles.
		for (int round = 0; round < 2; round++) {
			if (round == 0) {
				controller.recreate();
				// idle(500) gives the recreated activity time to set up before its views are read.
				idle(500);
				a = controller.get();
			} else {
				controller.pause().stop().destroy();
				a = startApp();
			}
			assertEquals(View.VISIBLE, a.findViewById(R.id.analogClock1).getVisibility());
			assertTrue(ScanNavActivity.isFramesShown() && ScanNavActivity.isCoverageShown());
			Menu m = popup(a).getMenu();
			for (int id : ids)
				assertEquals(id != R.id.action_showdisplays, m.findItem(id).isChecked());
		}
	}
}
