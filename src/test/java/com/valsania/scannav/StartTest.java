/*
 * Checks the first start: with no charts installed, the main activity shows the ScanNavView map
 * with its tool and menu buttons, and the latest dialog carries the dlinstallquery text asking
 * whether to install charts.
 */
package com.valsania.scannav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsTheMapAndOffersChartsWhenNoneIsInstalled() {
		ScanNavActivity activity = startApp();
		assertTrue(activity.findViewById(R.id.scanNavView) instanceof ScanNavView);
		for (int id : new int[] { R.id.tool_select, R.id.tool_waypoint, R.id.tool_route, R.id.but_gps, R.id.but_menu })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		// The prompt is the latest dialog the activity showed during startApp().
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(prompt);
		assertEquals(activity.getText(R.string.dlinstallquery), shadowOf(prompt).getMessage());
	}
}
