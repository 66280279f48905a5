/*
 * Tests of the licence form. A filled form is submitted to a local LicenceServer and its query,
 * body and refusal are checked; the server is then closed to show the network error. The remaining
 * tests cover how JSON and sectioned text answers are turned into dialogs, and the message for
 * each registration code. Answers arrive on a request thread, so awaitDialog polls the main looper
 * until the form's resultHandler is cleared, and assertDialogs reads the shown dialogs in order.
 */
package com.valsania.scannav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import com.valsania.scannav.standin.LicenceServer;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LicenceTest extends AppTestBase {
	/**
	 * Closed after each test unless the test has already closed it and cleared the field.
	 */
	private LicenceServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.close();
	}

	@Test
	public void submittedFormIsKeptSentToTheServerSetAndItsRefusalOrTheNetworkErrorShown() throws Exception {
		// A fixed device id is stored before the app starts, so the lhwid value asserted in the
		// query is the same on every run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"1a2b3c4d5e6f7a8b");
		ScanNavActivity app = startApp();
		server = new LicenceServer();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit rather than apply, so the values are stored before the form reads them; the
		// server URL directs the request to the local server.
		prefs.edit().putString("pref_licenceserver", server.getBaseUrl()).putString("lic_mail", "jo@sea.example").commit();

		shadowOf(app).clickMenuItem(R.id.action_licence);
		Intent toForm = shadowOf(app).getNextStartedActivityForResult().intent;
		// Built from the intent the menu started, so the form gets the extras the activity passed
		// it.
		LicenceActivity form = Robolectric.buildActivity(LicenceActivity.class, toForm).setup().get();
		assertEquals("jo@sea.example", ((EditText) form.findViewById(R.id.edmail)).getText().toString());
		((EditText) form.findViewById(R.id.ednom)).setText("Martin");
		((EditText) form.findViewById(R.id.edprenom)).setText("Jo");
		((EditText) form.findViewById(R.id.edCP)).setText("PK-42");
		form.findViewById(R.id.butsubmit).performClick();
		AlertDialog refusal = awaitDialog(form);
		// The server's refusal comes back as an error dialog whose message starts with Licence
		// refused.
		assertEquals(form.getText(R.string.err), shadowOf(refusal).getTitle());
		assertTrue(shadowOf(refusal).getMessage().toString().startsWith("Licence refused"));
		// The query carries the product code and long key, and ends with the name as first name,
		// underscore, last name.
		assertTrue(server.getLastQuery().contains("&productid=PK-42&longkey="));
		assertTrue(server.getLastQuery().contains("&lhwid=062B3C4D5E6F7A8B&"));
		assertTrue(server.getLastQuery().endsWith("&nom=Jo_Martin"));
		// The body's header lines come in field order and are followed by a NewLKEY entry.
		assertTrue(server.getLastBody().startsWith("Encoding: UTF-8\nNom:Martin\nPrenom:Jo\nmail:jo@sea.example\n"));
		assertTrue(server.getLastBody().contains("NewLKEY:"));
		// The product code is kept in the preferences even though the licence was refused.
		assertEquals("PK-42", prefs.getString("lic_codeproduit", null));

		// Closing the server makes the second submit fail to connect; clearing the field keeps
		// stopServer from closing it again.
		server.close();
		server = null;
		refusal.dismiss();
		form.findViewById(R.id.butsubmit).performClick();
		AlertDialog down = awaitDialog(form);
		assertEquals(form.getText(R.string.err), shadowOf(down).getTitle());
		assertTrue(shadowOf(down).getMessage().toString().contains("ConnectException"));
		// The network error leaves the form open for another try.
		assertFalse(form.isFinishing());
	}

	@Test
	public void jsonAnswerShowsEachPartAndALicenceTheNativeCodeRefusesAsActivationError() {
		LicenceActivity form = Robolectric.buildActivity(LicenceActivity.class).setup().get();
		// Each JSON key gives one dialog in the order msg, err, lic, dbg; the licence K1 is
		// refused and shown as an activation error with code -1.
		assertFalse(form.handleJsonResponse("{\"msg\":\"Welcome\",\"err\":\"Bad code\",\"lic\":\"K1\",\"dbg\":\"trace\"}"));
		assertDialogs(form, "Message", "Welcome", form.getText(R.string.err), "Bad code",
				form.getText(R.string.err_activation), code(form, -1), "Debug", "trace");
		// Text that is not JSON adds no dialog, so the count stays at the four above.
		assertFalse(form.handleJsonResponse("#err\nnot json\n#end\n"));
		assertEquals(4, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void textAnswerSectionsGoToTheirDialogsAndANestedJsonSectionIsHandledAsJson() {
		LicenceActivity form = Robolectric.buildActivity(LicenceActivity.class).setup().get();
		// Each section runs up to #end or the next marker, and its lines keep their newlines; the
		// stray line outside any section is dropped.
		assertFalse(LicenceActivity.processLicenceResponse(form,
				"#msg\nWelcome\naboard\n#end\nstray\n#lic\nK1\n#err\nBad code\n#dbg\ntrace\n#end\n"));
		assertDialogs(form, "Message", "Welcome\naboard\n", form.getText(R.string.err), "Bad code\n",
				form.getText(R.string.err_activation), code(form, -1));
		// reset clears the shown dialogs so the next assertDialogs counts from zero.
		ShadowDialog.reset();
		// A #json section is parsed as JSON and gives the msg dialog.
		assertFalse(LicenceActivity.processLicenceResponse(form, "#json\n{\"msg\":\"Hi\"}\n#end\n"));
		assertDialogs(form, "Message", "Hi");
		ShadowDialog.reset();
		// Text with no section marker shows nothing.
		assertFalse(LicenceActivity.processLicenceResponse(form, "plain text\n"));
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void eachRegistrationCodeHasItsErrorMessage() throws Exception {
		LicenceActivity form = Robolectric.buildActivity(LicenceActivity.class).setup().get();
		int[][] codes = { { 0, R.string.err_nolicencefound }, { -1, R.string.err_novalidlicence },
				{ -2, R.string.err_emptylkey }, { -3, R.string.err_nomatchinghw }, { -7, R.string.err_unknown } };
		for (int[] c : codes)
			assertEquals(form.getText(R.string.err) + " " + c[0] + ": " + form.getText(c[1]), code(form, c[0]));
	}

	/** The dialogs shown, in order, as title and message pairs. */
	private static void assertDialogs(LicenceActivity form, CharSequence... titleAndMessage) {
		// The count is checked first, so extra or missing dialogs fail before the pairs are
		// compared.
		assertEquals(titleAndMessage.length / 2, ShadowDialog.getShownDialogs().size());
		for (int i = 0; i < titleAndMessage.length / 2; i++) {
			AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().get(i);
			assertEquals(titleAndMessage[2 * i].toString(), shadowOf(d).getTitle().toString());
			assertEquals(titleAndMessage[2 * i + 1].toString(), shadowOf(d).getMessage().toString());
		}
	}

	private static String code(LicenceActivity form, int value) {
		try {
			// errorMessage is looked up as a declared method with access checks lifted; reflection
			// failures become an AssertionError, so the test fails at this point.
			Method m = LicenceActivity.class.getDeclaredMethod("errorMessage", int.class);
			m.setAccessible(true);
			return (String) m.invoke(form, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits, bounded, for the request thread to end and the answer's dialog to show. */
	private static AlertDialog awaitDialog(LicenceActivity form) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s named in the failure message; each round runs the main
		// looper's queued work, and a null resultHandler marks the request as finished.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (form.resultHandler == null)
				return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(20);
		}
		throw new AssertionError("no answer within 10 s");
	}
}
