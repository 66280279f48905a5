/*
 * Checks the permission flow between ScanNavActivity and PermissionsActivity. A denied permission
 * at first start sends the app to the switch screen before chartManager is built, and the screen's
 * result brings initialisation back once a permission is granted there. Opened from the menu, the
 * same screen returns without rebuilding the existing chartManager. The switch screen is built by
 * hand from the captured intent, and its result is fed back to the app with receiveResult.
 */
package com.valsania.scannav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class PermissionsTest extends AppTestBase {

	@Test
	public void firstStartWithAMissingPermissionShowsTheSwitchesAndInitialisesOnReturn() {
		// Storage stays granted, so the switches must read off, on, off.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		ScanNavActivity app = startApp();
		// A null chartManager shows that initialisation waits for the switch screen.
		assertNull(app.chartManager);
		Intent toSwitches = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(PermissionsActivity.class.getName(), toSwitches.getComponent().getClassName());
		PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, toSwitches).setup().get();
		assertSwitches(screen, false, true, false);

		toggle(screen, R.id.permgps).performClick();
		PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The screen asks for one permission with request code 6, and the test passes 6 back in
		// the answer.
		assertEquals(6, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		// The grant is made before the callback, so the screen's view of the grant matches the
		// answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		screen.onRequestPermissionsResult(6, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertSwitches(screen, true, true, false);

		screen.findViewById(R.id.butok).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(app).receiveResult(toSwitches, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The idle lets the initialisation started by the result run.
		idle(500);
		assertNotNull(app.chartManager);
	}

	@Test
	public void permissionsMenuShowsTheGrantsAndAFlippedSwitchFollowsTheAnswerNotTheTap() {
		ScanNavActivity app = startApp();
		Object charts = app.chartManager;
		shadowOf(app).clickMenuItem(R.id.action_permissions);
		Intent toSwitches = shadowOf(app).getNextStartedActivityForResult().intent;
		PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, toSwitches).setup().get();
		assertSwitches(screen, true, true, true);

		// The tap asks only for READ_PHONE_STATE and shows the switch off until the answer comes.
		toggle(screen, R.id.permphone).performClick();
		assertSwitches(screen, true, true, false);
		PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, request.requestedPermissions);
		// Detached and attached again, the switch keeps the user's tap.
		View phone = screen.findViewById(R.id.permphone);
		ViewGroup parent = (ViewGroup) phone.getParent();
		int at = parent.indexOfChild(phone);
		// Removing the row and adding it back at the same index checks that the shown state
		// survives being re-attached.
		parent.removeView(phone);
		parent.addView(phone, at);
		assertSwitches(screen, true, true, false);
		screen.onRequestPermissionsResult(6, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The granted answer turns the switch back on, whatever the tap showed.
		assertSwitches(screen, true, true, true);

		screen.findViewById(R.id.butok).performClick();
		shadowOf(app).receiveResult(toSwitches, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The same chartManager instance shows that returning from the menu does not initialise
		// again.
		assertSame(charts, app.chartManager);
	}

	private static Switch toggle(PermissionsActivity screen, int id) {
		// Each permission row holds its own switch with the id sw.
		return (Switch) screen.findViewById(id).findViewById(R.id.sw);
	}

	private static void assertSwitches(PermissionsActivity screen, boolean location, boolean storage, boolean phone) {
		assertEquals(location, toggle(screen, R.id.permgps).isChecked());
		assertEquals(storage, toggle(screen, R.id.permstorage).isChecked());
		assertEquals(phone, toggle(screen, R.id.permphone).isChecked());
	}
}
