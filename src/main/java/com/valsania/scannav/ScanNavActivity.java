/*
 * Runs the main chart screen: it builds the navigation view, restores the shared object group from
 * disk, loads chart libraries into a chart manager, drives GPS tracking and the repetitor
 * displays, and handles the menus and the results of the activities it starts. onCreate collects
 * views and checks permissions, and initializeApp then does the real setup once per activity.
 * initializeApp can be entered from onCreate, onResume, a request-code-6 result or a permission
 * callback, and appStarted and permissionPending make sure only one of these runs it. Settings are
 * kept three ways: savePreferences and loadPreferences use SharedPreferences, onSaveInstanceState
 * and onRestoreInstanceState use the state Bundle, and the objects go to an autosave parcel file
 * plus a GPX file written in onDestroy. Static fields (instance, foregroundActivity, mainGroup,
 * the current track) let static helpers reach the live activity and keep data across activity
 * recreation.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valsania.scannav.charts.DLChartsListActivity;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.graphics.MLGeorefObject;
import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLGroup;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.MLWaypoint;
import com.valsania.scannav.widgets.FileDialog;
import com.valsania.scannav.widgets.MLProgressView;
import com.valsania.scannav.widgets.ProgressContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Implements ObjectsListHost so the objects list fragment can read this activity's objects once
 * applyListFragmentVisibility registers it as host.
 */
public class ScanNavActivity extends BaseActivity implements View.OnClickListener, ObjectsListHost{

	/**
	 * Native loader for the licence file, given the path of licence.lic in the app's private
	 * files; it runs again before each chart catalogue reload.
	 */
	static native boolean LoadLicenceCodes( String path);

	/**
	 * Found in onCreate. Several static helpers reach it through instance without a null check, so
	 * they need onCreate to have run.
	 */
	ScanNavView navView = null; 

	/**
	 * The objects list fragment, hidden in onCreate. It is cast to ObjectsListFragment whenever it
	 * is shown or hidden.
	 */
	private Fragment listFragment = null;

	/**
	 * ProgressContainer attaches its progress views here in onResume, using repLayoutParams (full
	 * width, above the repetitors row), and detaches them in onPause.
	 */
	private ViewGroup progressParent = null;
	private RelativeLayout.LayoutParams repLayoutParams = null;
	/**
	 * Repetitor views are set to GONE in onCreate. Only applyRepetitorVisibility turns them on,
	 * and it casts each one to RepetitorView.
	 */
	private View
		clockView = null, 
		repCogView = null, 
		repSogView = null, 
		repVmgView = null, 
		repDptView = null, 
		repBtwView = null, 
		repDtwView = null, 
		repXteView = null, 
		repEteView = null, 
		repEtaView = null;
	/**
	 * Repetitor size in percent, turned into a factor by dividing by 100: 100 gives 1.0f and 150
	 * gives 1.5f.
	 */
	private int 
	displayScale = 100;
	/**
	 * Per-repetitor switches, saved under the rep_* keys both in preferences and in the state
	 * Bundle.
	 */
	private boolean 
	showCog = true,
	showSog = true,
	showVmg = true,
	showBtw = true,
	showDtw = true,
	showXte = true,
	showEte = true,
	showEta = true,
	showDpt = true;
	
	Toast toast = null;

	/**
	 * Display switches. showFrames and showCoverage are read by the nav view through the static
	 * isFramesShown and isCoverageShown.
	 */
	private boolean 
	showFrames = false, 
	showCoverage = false, 
	showClock = false,
	showDisplays = true;
	
	/**
	 * Package-private so other classes in the package can read whether the list should be shown.
	 */
	boolean
	showListObjects = false;
	
	private boolean 
	showActionBar = false;
	/**
	 * When false, centerView ignores position updates and the map is not scrolled to follow the
	 * boat.
	 */
	private boolean 
	centerOnBoat = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver chartInstallReceiver = new ChartInstallReceiver(this);
	/**
	 * At most one timer exists: restartAutosave cancels the old one before creating a new one.
	 */
	private Timer autosaveTimer = null;
	/**
	 * Autosave delay in minutes. Zero or less turns autosave off in restartAutosave.
	 */
	private int autosaveMinutes = 5;

	/**
	 * Bundle from onCreate, held until initializeApp uses it and sets it back to null.
	 */
	private Bundle savedState = null;					// State for runtime initialization

	// ---------------------------------------

	private boolean
	appStarted = false;
	/**
	 * With appStarted, this gates initializeApp: setup runs only when appStarted is false and no
	 * permission request is in progress. While pending, onPause skips autosave and onResume does
	 * not start the timer.
	 */
	private boolean
	permissionPending = false;								// waiting for permission results

	// ---------------------------------------

	private static double longitude = -1.168;
	/**
	 * Last viewport centre in degrees and its scale, shared across activity instances. A scale of
	 * 0 means no zoom was saved, so initializeApp just centres on the position.
	 */
	private static double latitude = 46.147;
	private static float scale = 0;

	/**
	 * Static, so the loaded objects outlive activity recreation in the same process. initializeApp
	 * reads the object files only while this is null.
	 */
	private static MLGroup mainGroup = null;

	/**
	 * Points to mainGroup after initializeApp and is null before it, so addGraphic and the other
	 * object calls do nothing until setup has run.
	 */
	private MLGroup objects = null;
	private GroupListener objectsListener = null;

	/**
	 * Receives the chart manager after each catalogue reload.
	 */
	private com.valsania.scannav.charts.ResultCallback chartCatalogListener = null;

	/**
	 * Set by the static initializer. onCreate warns when the native library did not load.
	 */
	static boolean jniLoaded = false;
	private static boolean initialized = false;
	static boolean permissionLogging = false;
	/**
	 * Most recently created activity. onDestroy clears it only if it still points to the activity
	 * being destroyed.
	 */
	static ScanNavActivity instance = null;

	/**
	 * The activity in front, set on resume and on activity results, cleared on pause and destroy.
	 * getCurrentActivity uses it first and falls back to instance.
	 */
	private static Activity foregroundActivity = null;

	com.valsania.scannav.charts.ChartManager chartManager = null;
	private Set<String> chartLibraries = null;
	private String chartsDir = null;

	/**
	 * Created lazily by setGpsEnabled, getLocation or the centring menu action, so code must check
	 * for null before using it.
	 */
	private com.valsania.scannav.nmea.LocationTracker gpsManager;
	private OrientationSensorManager sensorsHelper = null;
	/**
	 * Static, so it outlives the activity. getOrCreateTrack sets it together with currentTrack.
	 */
	static MLTrack
	lastTrack = null;
	/**
	 * While true, getOrCreateTrack makes no new track and returns currentTrack, which may be null.
	 */
	static boolean
	trackCreationBlocked = false;
	/**
	 * Track that GPS fixes are added to. getOrCreateTrack reuses it until it is set to null.
	 */
	static MLTrack
	currentTrack = null;

	/**
	 * Stored by onPrepareOptionsMenu so setGpsEnabled can change the menu icon.
	 */
	MenuItem gpsMenuItem = null;

	static {
		// A failure to load this first library is ignored. A failure on the main JNI library is
		// printed and recorded in jniLoaded.
		try {
			System.loadLibrary("stlport_shared");
		} catch( UnsatisfiedLinkError e) {
		}
		try {
			System.loadLibrary("scannav-jni");
			jniLoaded = true;
		} catch( UnsatisfiedLinkError e) {
			e.printStackTrace();
			jniLoaded = false;
		}
		// Reset when the class loads, so the first onCreate in a process runs the permission
		// check.
		initialized = false;
		permissionLogging = false;
	}

	/**
	 * Copies each stored preference into its field, using the field's current value as the
	 * default. It restarts autosave only if the delay changed, updates the clock, repetitors and
	 * action bar, and reloads charts either because a one-shot flag asks for it or because the
	 * library set or charts folder changed. Finally it pushes the rotation setting to the nav
	 * view.
	 */
	@TargetApi(11)
	private void loadPreferences() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this);
		showActionBar = prefs.getBoolean("pref_showactionbar", showActionBar);
		showFrames = prefs.getBoolean("pref_showframes", showFrames);
		showCoverage = prefs.getBoolean("pref_showcoverage", showCoverage);
		showClock = prefs.getBoolean("pref_showclock", showClock);
		showDisplays = prefs.getBoolean("pref_showdisplays", showDisplays);
		showListObjects = prefs.getBoolean("pref_showlistobj", showListObjects);

		longitude = prefs.getFloat("cur_longitude", (float) longitude);
		latitude = prefs.getFloat("cur_latitude", (float) latitude);
		scale = prefs.getFloat("cur_scale", scale);

		showCog = prefs.getBoolean("rep_cog", showCog);
		showSog = prefs.getBoolean("rep_sog", showSog);
		showVmg = prefs.getBoolean("rep_vmg", showVmg);
		showBtw = prefs.getBoolean("rep_btw", showBtw);
		showDtw = prefs.getBoolean("rep_dtw", showDtw);
		showXte = prefs.getBoolean("rep_xte", showXte);
		showEte = prefs.getBoolean("rep_ete", showEte);
		showEta = prefs.getBoolean("rep_eta", showEta);
		showDpt = prefs.getBoolean("rep_dpt", showDpt);
		displayScale = prefs.getInt("displaysscale", displayScale);
		centerOnBoat = prefs.getBoolean("prefloc_centerboat", centerOnBoat);

		// A changed delay replaces the running timer. An unchanged delay leaves the current
		// countdown alone.
		final int minutes = prefs.getInt("autosave", autosaveMinutes);
		if( minutes != autosaveMinutes) {
			autosaveMinutes = minutes;
			restartAutosave();
		}
		// Symbol size is stored in percent: 100 gives a waypoint scale of 1.0 and 150 gives 1.5.
		MLWaypoint.setScale( prefs.getInt("pref_symbolsize", 100) / 100.0f);

		final boolean reloadLibraries = prefs.getBoolean("pref_reloadchartlib", false);
		final String chartsdir = prefs.getString("pref_chartsdir", chartsDir);
		final boolean rotationActive = prefs.getBoolean("pref_rotationactive", false);
		final Set<String> chartlibs = prefs.getStringSet("pref_chartliblist", null);

		updateClockVisibility();
		applyRepetitorVisibility();
		// Posted instead of run directly, so the refresh happens after the current UI message
		// finishes.
		new Handler().post( new ActivityRefreshRunnable( this));
		updateActionBar();

		// Forced reload. It reloads licence codes, clears all charts and browses every listed
		// library under the default charts folder, whether or not the set changed.
		if( reloadLibraries) {
			chartLibraries = chartlibs;
			SharedPreferences.Editor editor = prefs.edit();
			// Written back as false so the forced reload happens once per request.
			editor.putBoolean("pref_reloadchartlib", false);
			MLPreferences.applyEditor( editor);

			final String root = MLPreferences.getDefaultChartsDir();
			getFilesDir().getAbsolutePath();
			LoadLicenceCodes( getFileStreamPath("licence.lic").getPath());
			chartManager.clearCharts();
			if( chartLibraries != null) {
				for( String library : chartLibraries) {
					chartManager.browseFolder( root + "/" + library, false);
				}
			}
			if( chartCatalogListener != null) chartCatalogListener.onResult( chartManager);
		}
		else if( chartlibs == null || ! chartlibs.equals( chartLibraries) || chartsdir == null || ! chartsdir.equals( chartsDir)) {
			// Reached when the stored set or folder is null or differs from the current one. A
			// null stored value always counts as a change, so loadChartsCatalog runs again in that
			// case.
			chartLibraries = chartlibs;
			chartsDir = chartsdir;
			loadChartsCatalog();
		}

		// navView is null only before onCreate has found it.
		if( navView != null) {
			navView.setRotationActive( rotationActive);
			navView.invalidate();
		}
	}
	
	/**
	 * Does nothing when the reporter has no reports of the asked kind. For parked reports the
	 * dialog offers send or dismiss, and "no" only closes it. For new reports there is also a
	 * "later" button that parks them, and "no" goes to the delete listener.
	 */
	private void showCrashReportDialog(final com.valsania.scannav.geo.ErrorReporter reporter, final boolean isLaterReports){
		if( !reporter.hasReports(isLaterReports)) return;
		
		final SendReportsClickListener sendListener=new SendReportsClickListener(this, reporter, isLaterReports);
		final DeleteReportsClickListener deleteListener= new DeleteReportsClickListener(this, reporter, isLaterReports);
		final LaterReportsClickListener laterListener=new LaterReportsClickListener(this, reporter);
		// The prompt text depends on whether the reports were parked earlier.
		final String msg=getString((isLaterReports) ? R.string.crash_report_parked_dialog_prompt : R.string.crash_report_dialog_prompt);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.crash_report_dialog_title));
    	builder.setMessage(msg);
    	builder.setPositiveButton(getString(android.R.string.yes), sendListener);
    	if( isLaterReports)
    		builder.setNegativeButton(getString(android.R.string.no), null);
    	else
    	{
    		builder.setNeutralButton(getString(R.string.later), laterListener);
    		builder.setNegativeButton(getString(android.R.string.no), deleteListener);
    	}
		    	
    	builder.show();
    }

    /**
     * Static entry point so other classes can register a library. It does nothing when no activity
     * exists.
     */
    public static void addChartLibraryStatic(final String libname) {

		final ScanNavActivity inst = instance;
		if( inst == null) return;

		inst.addChartLibrary(libname);
	}

	/**
	 * Lets another activity mark itself as in front, so static message helpers show dialogs on it.
	 */
	public static void setForegroundActivity(final Activity acty) {
		foregroundActivity = acty;
	}

	/**
	 * Turns GPS tracking on or off and updates everything that depends on it. Enabling attaches
	 * the current or a new track and the boat symbol to the tracker. Disabling detaches both.
	 * Either way the repetitors and the GPS icon on the menu item and toolbar button are
	 * refreshed. Enabling needs navView to be set.
	 */
	final void setGpsEnabled( boolean enable) {
		if( gpsManager == null) {
			// With no tracker yet, a disable request has nothing to stop, so no tracker is created
			// just to turn it off.
			if( ! enable) return;
			gpsManager = new com.valsania.scannav.nmea.LocationTracker();
		}
		gpsManager.setTracking( enable);

		int ico = R.drawable.toolgps_off;
		if( enable) {				// ENABLE
			ico = R.drawable.toolgps_on;
			// getOrCreateTrack may create a track and add it to the objects group. It returns null
			// only when track creation is blocked and no track exists.
			gpsManager.setTrack( getOrCreateTrack());
			gpsManager.setBoat( navView.getBoat());
		}
		else {						// Disable;
			gpsManager.setTrack( null);
			gpsManager.setBoat( null);
		}
		// Repetitor visibility depends on isGpsActive, so it is recomputed after the tracking
		// state changes.
		applyRepetitorVisibility();
		if( gpsMenuItem != null) gpsMenuItem.setIcon( ico);

		final ImageButton btnGps = (ImageButton) findViewById(R.id.but_gps);
		if( btnGps != null) btnGps.setImageResource( ico);
	}

	/**
	 * Can be called from any thread. The dialog is posted to the UI thread of the current
	 * activity, and the message is only logged when no activity exists.
	 */
	public static void showMessageById( final int message, final int title) {
		Log.i("MessageBox", "ID:" +title+" messageID:" +message);
		final Activity acty = ScanNavActivity.getCurrentActivity();
		if( acty == null) return;
		acty.runOnUiThread( new ShowResourceMessageRunnable( acty, title, message));
	}

	/**
	 * Disabling keeps the helper object, so a later enable restarts the same instance.
	 */
	private void setSensorsEnabled( boolean enabled) {

		if( ! enabled) {				// DISABLE
			if( sensorsHelper != null) sensorsHelper.stop();
		}
		else {						// ENABLE
			if( sensorsHelper == null) sensorsHelper = new OrientationSensorManager();
			sensorsHelper.start();
		}

	}

	/**
	 * Like showMessageById, but the body is text and the title a resource id.
	 */
	public static void showMessage( final String message, final int title) {
		Log.i("MessageBox", "ID "+ title+": "+ message);
		final Activity acty = ScanNavActivity.getCurrentActivity();
		if( acty == null) return;
		acty.runOnUiThread( new ShowTextMessageRunnable( acty, title, message));
	}
	
	/**
	 * Builds the dialog on the current activity's UI thread. The title is free text.
	 */
	public static void showTitledMessage( final String message, final CharSequence title){
		// Show a message directly from GUI thread
		Log.i("MessageBox", title+": "+ message);
		final Activity acty = ScanNavActivity.getCurrentActivity();
		if( acty == null) return;
		acty.runOnUiThread( new ShowAlertRunnable( acty, title, message));
	}

	/**
	 * Opens the online manual in a browser, adding the app version code and UI language to the
	 * request. If the package info cannot be read, the version stays -1 and the language falls
	 * back to "fr". It returns true only when startActivity did not throw. Every error is toasted,
	 * and also appended to errorOutput when that is not null.
	 */
	final boolean openOnlineDocumentation( final StringBuilder errorOutput){
		int vcode = -1;
		boolean started = false;
		String language;
		try{
			final String pname = this.getPackageName();
			final PackageInfo pinfo = getPackageManager().getPackageInfo(pname, 0);
			vcode = pinfo.versionCode;
			language = getResources().getConfiguration().locale.getLanguage();
		}catch( Exception e){
			final String msg = "Unable to get version info.\n" + e.toString();
			showToast(msg);
			Log.w("version", "Unable to get version code.", e);
			// A fixed fallback so the request can still be built.
			language = "fr";
		}

		// The version goes in with a "b" prefix: version code 42 and language "en" give b42 and en
		// in the query.
		final Uri data = Uri.parse( String.format("https://docs.example/manual.pdf?v=b%d&LNG=%s", vcode, language));
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData( data);
		try {
			startActivity( intent);
			started = true;
		}catch (ActivityNotFoundException e) {
			final String msg = "Unable to open Web page.\n" + e.toString();
			showToast(msg);
			if( errorOutput != null)
				errorOutput.append(msg);
		}catch( Exception e){
			final String msg = "Exception while starting Web activity.\n" + e.toString();
			showToast(msg);
			if( errorOutput != null)
				errorOutput.append(msg);
		}

		// False when no activity could handle the view intent or starting it failed.
		return started;
	}

	/**
	 * Uses instance, not the foreground activity, so toasts appear even while another activity is
	 * in front. Calls made before onCreate are only logged.
	 */
	public static void showToast( final String text) {
		Log.i("toast", text);
		final Activity acty = ScanNavActivity.instance;
		if( acty == null) {
			return;
		}
		acty.runOnUiThread( new ShowToastRunnable( text));
	}

	/**
	 * Synchronized with stopAutosave because both swap the timer field. Timer.schedule with only a
	 * delay runs the task once: 5 minutes gives 5 × 60 × 1000 = 300000 ms.
	 */
	final synchronized void restartAutosave(){

		if( autosaveMinutes > 0) {
			// Cancels the old timer first so two autosave countdowns never run at once.
			if( autosaveTimer != null)
				autosaveTimer.cancel();

			autosaveTimer = new Timer();
			autosaveTimer.schedule( new AutosaveTask(this, null), autosaveMinutes * 60 * 1000);	// Convert to msec.
		}
		else{
			// A delay of zero or less means autosave is off.
			this.stopAutosave();
		}
	}

	/**
	 * Cancels and drops the timer. Calling it again is harmless.
	 */
	final synchronized void stopAutosave(){
		if( autosaveTimer != null) {
			autosaveTimer.cancel();
			autosaveTimer = null;
		}
	}

	/**
	 * Toggles GPS. Turning it off runs the task right away. Turning it on first asks whether to
	 * continue the current track, start a new one or record no track, and each button's listener
	 * gets the same task.
	 */
	private void requestGpsActivation() {
		final boolean enable = ! isGpsActive();
		final GpsActivationTask task = new GpsActivationTask(this, enable);

		// The target state is the opposite of the current tracking state.
		if( enable) {
			new AlertDialog.Builder( this)
			.setTitle(R.string.activation_gps_title)
			.setMessage(R.string.activation_gps_msg)
			.setPositiveButton(R.string.yes_button, new ContinueTrackClickListener(this, task))
			.setNegativeButton(R.string.newtrack, new NewTrackClickListener(this, task))
			.setNeutralButton(R.string.notrack, new NoTrackClickListener(this, task))
			.show();
		}
		else task.run();
	}

	/**
	 * Builds the install summary for an archive: package, destination and success count always
	 * appear, failure and skip counts only when above zero, and the error text only when given.
	 * Example: 3 installed, 0 failed, 1 skipped gives the package, destination, "3" and skipped
	 * "1" lines.
	 */
	static void showInstallResults(
			ScanNavActivity activity, final String archiveName, final String destName,
			final String errorMessage, final int okCount, final int failedCount,
			final int skippedCount) {

		final StringBuffer sb = new StringBuffer();
		sb.append( activity.getText(R.string.installpackage) + archiveName+"\n");
		sb.append( activity.getText(R.string.installdest) + destName+"\n");
		sb.append( activity.getText(R.string.installedok) + Integer.toString(okCount)+"\n");
		if( failedCount > 0)
			sb.append( activity.getText(R.string.installedfailed) + Integer.toString(failedCount)+"\n");
		if( skippedCount > 0)
			sb.append( activity.getText(R.string.installedskipped) + Integer.toString(skippedCount)+"\n");
		if( errorMessage != null)
			sb.append( "\n"+errorMessage+"\n");
		ScanNavActivity.showMessage(sb.toString(), R.string.installresults);
		// The destination is added as a chart folder only when at least one file was installed.
		if( okCount > 0) {
			activity.addChartDirectory(destName);
		}
	}

	/**
	 * Sets the maximum of the progress view with this id.
	 */
	static void setProgressMax( ScanNavActivity activity, final int progressId, final int max) {
		final MLProgressView progress = ProgressContainer.getInstance().getProgressView(progressId);
		// An id with no matching progress view is ignored.
		if( progress != null)
			progress.setMaxProgress( max);
	}

	/**
	 * Request code 5 makes onActivityResult drop libraries whose folders were removed during the
	 * download session.
	 */
	static void openChartDownloads( ScanNavActivity activity) {
		final Intent dl = new Intent( activity, DLChartsListActivity.class);
		activity.startActivityForResult( dl, 5);
	}

	/**
	 * Reads the library set from preferences again, reloads the catalogue and asks the nav view to
	 * settle so the display catches up.
	 */
	static void reloadChartLibraries( ScanNavActivity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity);
		activity.chartLibraries = prefs.getStringSet( "pref_chartliblist", null);

		activity.loadChartsCatalog();
		if( activity.navView != null) activity.navView.scheduleSettle();
	}

	static void removeProgress( ScanNavActivity activity, final int progressId) {
		ProgressContainer.getInstance().removeProgressView( progressId);
	}

	/**
	 * Creates the tracker if needed just to get its best known location, which may be null.
	 */
	static Location getLocation( ScanNavActivity activity) {
		if( activity.gpsManager == null) {
			activity.gpsManager = new com.valsania.scannav.nmea.LocationTracker();
		}
		return activity.gpsManager.getBestLocation();
	}

	/**
	 * Updates the value of a known progress view. The label changes only when pTxt is not null.
	 */
	static void updateProgress( ScanNavActivity activity, final int progressId, final int pval, final String pTxt) {
		final MLProgressView progress = ProgressContainer.getInstance().getProgressView(progressId);
		if( progress != null){
			progress.setProgress( pval);
			// A null text keeps the old label.
			if( pTxt != null) progress.setProgressText( pTxt);
		}
	}
	
	/**
	 * Shows version name, version code and a fixed build timestamp, formatted with the app's
	 * default time format. The update-check button gets the stored product code (empty if unset),
	 * version and language. Only a missing package is caught, and it is toasted and logged.
	 */
	private void showAboutDialog(){
		try{
			final String pname = this.getPackageName();
			final PackageInfo pinfo = getPackageManager().getPackageInfo(pname, 0);
			final int vcode= pinfo.versionCode;
			final String code = pinfo.versionName;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this);
			// Defaults to an empty string when no licence product code is stored.
			final String licencepart = prefs.getString( "lic_codeproduit", "");

			final android.content.res.Configuration conf = this.getResources().getConfiguration();
			final String language = conf.locale.getLanguage();
			// Formats a fixed millisecond timestamp kept in the code, so the shown value changes
			// only when that constant changes.
			final String builddate = com.valsania.scannav.geo.TimeFormats.getDefaultFormat().format( new Date( 1593352965609L));
			final String message = String.format("Version: %s\nN° build: %d\nDate build:%s\n\n%s",
					code, vcode, builddate, this.getText(R.string.copyright));

			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    	adb.setTitle(R.string.app_name);
	    	adb.setMessage(message)
	    			.setNegativeButton(R.string.ok_button, new NoOpClickListener(this))
	    			.setPositiveButton(R.string.verif_update, new WebOrderClickListener(this, licencepart, code, vcode, language));
	    	final AlertDialog about = adb.create();
	    	about.show();
		}catch( PackageManager.NameNotFoundException e){
			final String msg = "Unable to get version code.\n"+e.toString();
			showToast(msg);
			Log.w("about", "Unable to get version code.", e);
		}
	}

	/**
	 * The clock view is optional in the layout, so nothing happens when it is absent.
	 */
	private void updateClockVisibility(){
		if( clockView != null)
		clockView.setVisibility( (showClock) ? View.VISIBLE : View.GONE);

	}

	/**
	 * Saves the objects only when something changed and the group is not empty. The group is
	 * written as a Parcel byte image to a temporary file whose name includes the thread id, and
	 * that file then replaces the autosave file. An error during writing leaves the previous
	 * autosave file in place, because deletion and rename happen only after a full write.
	 * Exceptions are logged and toasted.
	 */
	final void autoSave(){

		// An empty group is never autosaved, so the last non-empty autosave file stays on disk.
		if( MLGeorefObject.isDirty() && objects!= null && objects.size() != 0){

			final MLGroup image = objects;

			// The dirty flag is cleared before writing, so changes made while saving set it again
			// and get picked up by the next run.
			MLGeorefObject.clearDirty();
			final String fname = MLPreferences.getAutosavePath(true);
			try{
				final int tid = android.os.Process.myTid();
				// The thread id in the temporary name keeps two saving threads from writing the
				// same temporary file.
				final File tmp = new File(fname+".TMP"+tid);
				final File dest = new File( fname);
				final Parcel p = Parcel.obtain();
				// initializeApp reads this Parcel byte image back through loadBinaryGpx.
				image.writeToParcel( p, 0);
				final byte[] bytes = p.marshall();
				final FileOutputStream savestream = new FileOutputStream(tmp);
				savestream.write( bytes);
				savestream.close();
				p.recycle();

				// if successful, rename!

				dest.delete();
				// Done only after the full write, so the old autosave is replaced only by a
				// complete new file.
				tmp.renameTo( dest);
			}
			catch( Exception ae){
				// Covers I/O errors and errors thrown while writing the group to the Parcel.
				Log.e("autosave", "Exception in AutoSave", ae);
				ScanNavActivity.showToast( "Error on Autosave "+ae.getMessage());
			}
		}
	}

	/**
	 * Shows or hides the objects list fragment and wires it to the nav view. Showing makes the
	 * fragment the view's selection listener, host and selection handler. Hiding undoes all three
	 * and clears any object filter. A commit that fails with IllegalStateException, as
	 * FragmentTransaction does after state has been saved, is logged and toasted. The soft
	 * keyboard is hidden in both cases.
	 */
	final void applyListFragmentVisibility(boolean visible) {
		try{
			if( this.listFragment != null){
				final FragmentManager fm = getSupportFragmentManager();
				if( visible){
					// Only acts when the layout contains the fragment. Without it, this step is
					// skipped and the keyboard is still hidden.
					FragmentTransaction ft = fm.beginTransaction();
					ft.show( listFragment);
					ft.commit();

					if( this.navView != null){
						((ObjectsListFragment) listFragment).setSelectionListener( navView);
						((ObjectsListFragment) listFragment).setHost( this);			// Used to retrieve objects

						// The nav view reports selections straight to the fragment through this
						// handler.
						navView.selectionHandler = ((ItemSelectionListener) listFragment);
					}
				}
				else{
					FragmentTransaction ft = fm.beginTransaction();
					ft.hide( listFragment);
					ft.commit();
					if( this.navView != null){
						((ObjectsListFragment) listFragment).clearSelectionListener();
						((ObjectsListFragment) listFragment).clearHost();
						navView.clearSelectionHandler();
					}
					// Clearing the filter removes the selection set, so the whole group shows
					// again.
					applyObjectFilter( null);
				}
			}
		}catch( IllegalStateException e){
			// Thrown by commit when the activity has already saved its state, for example while it
			// is going to the background.
			final String   txt = e.toString();
			Log.e("FRAGS", "Error in applyListFragVisibility", e);
			showToast(txt);
		}

		// Hide soft keyboard
		final View view = this.getCurrentFocus();
		// With no focused view there is no window token, so there is no keyboard to hide.
		if( view != null) {
			final InputMethodManager inputManager  = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if( inputManager != null) {
				inputManager.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Copies the bundled PDF manual from the assets folder pdf/ into outputDir, or into the app
	 * files folder when outputDir is null, and returns the file. A copy already there is deleted
	 * and written again. On IOException it appends a message to errorOutput, which must not be
	 * null, toasts it and returns null. The caller tries the Downloads folder first and the app's
	 * own files folder second.
	 */
	private File extractDocumentation( File outputDir, StringBuilder errorOutput) {

		// A null outputDir falls back to the files folder from MLPreferences.
		if( outputDir == null) {
			outputDir=MLPreferences.getFilesDir(true);
		}

		final InputStream input;
		final String name = "DocSNCompagnon.pdf";
		File pdfFile = new File( outputDir, name);
		// Deleting first means every call writes a fresh copy from the assets.
		if( pdfFile != null && pdfFile.exists()) {				// Remove any previous copy
    		pdfFile.delete();
    	}
		if( pdfFile == null || ! pdfFile.exists()) {				// File to be written, create it
			try{
				// Copies in 1024-byte chunks until read returns -1.
				input = getResources().getAssets().open("pdf/" + name);
				final FileOutputStream fout = new FileOutputStream(pdfFile);
				final byte buffer[] = new byte[1024];
				while( true) {
					final int lu = input.read( buffer);
					if( lu == -1) break;
					fout.write( buffer, 0, lu);
				}
				fout.flush();
				fout.close();
			}
			catch( IOException idf ) {
				// Returning null makes the caller try the next location.
				pdfFile = null;
				final String msg = "Unable to extract documentation.\n" + idf.toString();
				errorOutput.append(msg);
				showToast(msg);
			}

		}

		return pdfFile;
	}

	/**
	 * Decides which repetitor views show and which the tracker updates. The GPS group (COG, SOG,
	 * depth) needs displays switched on and GPS tracking. The waypoint group (VMG, BTW, DTW, XTE,
	 * ETE, ETA) also needs the tracker to have a target. Each view also has its own switch.
	 * Example: displays on, GPS on, no target gives COG, SOG and depth visible and the waypoint
	 * group GONE.
	 */
	private void applyRepetitorVisibility(){
		// Off when displays are switched off or GPS is not tracking.
		final boolean withGps=(showDisplays)&&(isGpsActive());

		// True only with GPS on, a tracker present and a target set.
		final boolean withWp = (withGps) ? (gpsManager == null) ? false : (gpsManager.hasTarget()) : false;

		// Shared visibility per group, which each view's own switch can still turn to GONE.
		final int
				xdisplays= (withGps) ? View.VISIBLE : View.GONE,
				wdisplays= (withWp) ? View.VISIBLE : View.GONE;

		if( repCogView != null) {
			repCogView.setVisibility((showCog) ? xdisplays : View.GONE);
			((RepetitorView)repCogView).setDisplayScale(displayScale / 100.0f);
		}
		if( repSogView != null) {
			repSogView.setVisibility((showSog) ? xdisplays : View.GONE);
			((RepetitorView)repSogView).setDisplayScale(displayScale / 100.0f);
		}
		if( repDptView != null) {
			repDptView.setVisibility((!showDpt) ? View.GONE : xdisplays);
			((RepetitorView)repDptView).setDisplayScale(displayScale / 100.0f);
		}

		if( repVmgView != null) {
			repVmgView.setVisibility((showVmg) ? wdisplays : View.GONE);
			((RepetitorView)repVmgView).setDisplayScale(displayScale / 100.0f);
		}
		if( repBtwView != null) {
			repBtwView.setVisibility((showBtw) ? wdisplays : View.GONE);
			((RepetitorView)repBtwView).setDisplayScale(displayScale / 100.0f);
		}
		if( repDtwView != null) {
			repDtwView.setVisibility((showDtw) ? wdisplays : View.GONE);
			((RepetitorView)repDtwView).setDisplayScale(displayScale / 100.0f);
		}
		if( repXteView != null) {
			repXteView.setVisibility((showXte) ? wdisplays : View.GONE);
			((RepetitorView)repXteView).setDisplayScale(displayScale / 100.0f);
		}
		if( repEteView != null) {
			repEteView.setVisibility((showEte) ? wdisplays : View.GONE);
			((RepetitorView)repEteView).setDisplayScale(displayScale / 100.0f);
		}
		if( repEtaView != null) {
			repEtaView.setVisibility((showEta) ? wdisplays : View.GONE);
			((RepetitorView)repEtaView).setDisplayScale(displayScale / 100.0f);
		}

		// Hidden or switched-off views are given to the tracker as null, so the tracker only gets
		// the views that are shown.
		if( gpsManager != null) {
			if( withGps) {
				gpsManager.setCogView((showCog) ? (RepetitorView)repCogView : null);
				gpsManager.setSogView((showSog) ? (RepetitorView)repSogView : null);
				gpsManager.setDepthView((showDpt) ? (RepetitorView)repDptView : null);
			}
			else {
				gpsManager.setCogView( null);
				gpsManager.setSogView( null);
				gpsManager.setDepthView( null);
			}
			if( withWp) {
				gpsManager.setVmgView((showVmg) ? (RepetitorView)repVmgView : null);
				gpsManager.setDtwView((showDtw) ? (RepetitorView)repDtwView : null);
				gpsManager.setBtwView((showBtw) ? (RepetitorView)repBtwView : null);
				gpsManager.setXteView((showXte) ? (RepetitorView)repXteView : null);
				gpsManager.setEteView((showEte) ? (RepetitorView)repEteView : null);
				gpsManager.setEtaView((showEta) ? (RepetitorView)repEtaView : null);
			}
			else {
				gpsManager.setVmgView(null);
				gpsManager.setDtwView(null);
				gpsManager.setBtwView(null);
				gpsManager.setXteView(null);
				gpsManager.setEteView(null);
				gpsManager.setEtaView(null);
			}
		}
	}

	/**
	 * Adds every object in the activity's group that is an instance of layertype to result. It
	 * does nothing when there is no activity or no group.
	 */
	public static void collectLayers( final Class layertype, final ArrayList result) {

		final ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) return;

		final MLGroup objs = inst.objects;
		if( objs != null) {
			objs.collectInstances( layertype, result);
		}

		return;
	}

	/**
	 * Adds a library name to the list if it is not already there, stores the new list, loads only
	 * that library's folder and then calls savePreferences, which does nothing until the app has
	 * started. A null name is ignored, and a known name changes nothing.
	 */
	private void addChartLibrary( final String libname) {

		boolean found = false;
		if( libname == null) return;
		if( chartLibraries == null) chartLibraries = new HashSet<String>();

		for( String name : chartLibraries) {
			if( name.equals(libname)) {
				found = true;
				break;
			}
		}

		// Loading only the new folder avoids reloading the whole catalogue for one added library.
		if( ! found) {
			// A copy: the set read from the preferences must not be changed in place.
			chartLibraries = new HashSet<String>( chartLibraries);
			// Added to the copy made just above.
			chartLibraries.add(libname);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putStringSet( "pref_chartliblist", chartLibraries);
			MLPreferences.applyEditor( edit);

			final String chartsdir = MLPreferences.getDefaultChartsDir();
			final String basePath=chartsdir+"/"+libname;
			// Path is the default charts folder plus "/" plus the library name.
			chartManager.loadFolder( basePath, false);
			// Ignored and logged when called before initializeApp has started the app.
			this.savePreferences();
		}
	}

	/**
	 * Scrolls the nav view so the projected point (xpos, ypos) is in view, but only when centering
	 * on the boat is on. The coordinates use the same projected units as the centring menu action:
	 * longitude turned to meters and latitude to Mercator Y.
	 */
	public static void centerView( double xpos, double ypos) {

		final ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) {
			return;
		}

		// centerOnBoat is the only switch that decides whether the view follows the position.
		if( ((inst!=null)&&(inst.centerOnBoat))){
			ScanNavActivity.instance.navView.ensureVisible( xpos, ypos);
		}

		return;
	}


	public static Context getAppContext() {
		final Activity acty = getCurrentActivity();
		if( acty == null) return null;
		return acty.getApplicationContext();
	}

	/**
	 * Posts a group update to the nav view. It does nothing before any activity exists.
	 */
	public static void refreshNavView() {

		final ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) {
			return;
		}
		// Uses navView with no null check, so it needs onCreate to have run.
		inst.navView.postGroupUpdate();
	}

	/**
	 * The foreground activity comes first, so dialogs open on whatever screen is in front.
	 * Otherwise it returns the main activity, or null.
	 */
	public static Activity getCurrentActivity() {
		if( foregroundActivity != null) return foregroundActivity;
		return ScanNavActivity.instance;
	}

	/**
	 * Redraws the whole nav view.
	 */
	public static void invalidateNavView() {
		final ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) return;
		inst.navView.invalidate();

	}

	public static Activity getMainActivity() {
		return ScanNavActivity.instance;
	}

	/**
	 * Redraws only a region of the nav view. rect is in chart coordinates and is turned into
	 * screen pixels in place, so the caller's rect is changed. Each edge is then moved by the
	 * matching margin and cut to an int. Example: a mapped left of 10.7 with a left margin of -2
	 * gives a left edge of 8.
	 */
	public static void invalidateRect( final RectF rect, final RectF margins) {

		final ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) {
			return;
		}
		final ScanNavView view = inst.navView;
		// mapRect writes the result back into rect.
		view.chartMatrix.mapRect( rect);
		// The cast to int drops the fraction: 8.7 becomes 8 and -0.5 becomes 0.
		final Rect redraw  = new Rect(  (int) (rect.left  + margins.left),  (int) (rect.top  + margins.top),
				(int) (rect.right + margins.right), (int) (rect.bottom + margins.bottom));
		view.invalidate( redraw);
	}

	public static boolean isCoverageShown() {
		ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) return false;
		return inst.showCoverage;
	}

	public static boolean isFramesShown() {
		ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) return false;
		return inst.showFrames;
	}

	/**
	 * Posts the folder addition to the UI thread, so it can be called from any thread. Calls made
	 * when no activity exists are dropped.
	 */
	public static void addChartDirectoryLater( final CharSequence path) {
		final Activity top = ScanNavActivity.instance;
		if( top == null) return;
		top.runOnUiThread( new AddChartDirectoryRunnable( path));

	}

	/**
	 * False until a tracker exists and is tracking.
	 */
	final boolean isGpsActive() {
		if( gpsManager == null) return false;
		return gpsManager.isTracking();
	}

	/**
	 * A non-null path is handed to the chart manager as a folder path to preload.
	 */
	public static void preloadChartPath( final CharSequence path) {

		// chartManager is created in initializeApp, so this needs setup to have run.
		final ScanNavActivity inst = ScanNavActivity.instance;
		if( inst == null) {
			return;
		}

		// A null path is ignored.
		if( path != null) {
			inst.chartManager.preloadFolder( path.toString());
		}
	}

	/**
	 * True only when the helper exists and is listening.
	 */
	private boolean isSensorsActive() {
		return (sensorsHelper != null) && sensorsHelper.listening;
	}

	/**
	 * Writes every display switch, the chart libraries and folder, and the viewport to
	 * preferences. The viewport is stored as the lon/lat of the screen centre plus the matrix
	 * scale, which initializeApp turns back into a viewport through applyViewport.
	 */
	private void savePreferences() {

		// Before setup the fields still hold defaults, and writing them would overwrite stored
		// values that loadPreferences has not read yet.
		if( ! appStarted) {
			Log.e( "LIBSET", "Warning: Calling PersistPreferences before end init! ");
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		// Any pending forced chart reload is cancelled, because the library list written below is
		// already the current one.
		editor.putBoolean("pref_reloadchartlib", false);
		editor.putBoolean("pref_showframes", showFrames);
		editor.putBoolean("pref_showcoverage", showCoverage);
		editor.putBoolean("pref_showclock", showClock);
		editor.putBoolean("pref_showdisplays", showDisplays);
		editor.putBoolean("pref_showlistobj", showListObjects);

		editor.putBoolean("rep_cog", showCog);
		editor.putBoolean("rep_sog", showSog);
		editor.putBoolean("rep_vmg", showVmg);

		editor.putBoolean("rep_btw", showBtw);
		editor.putBoolean("rep_dtw", showDtw);
		editor.putBoolean("rep_xte", showXte);

		editor.putBoolean("rep_ete", showEte);
		editor.putBoolean("rep_eta", showEta);

		editor.putBoolean("rep_dpt", showDpt);

		editor.putInt("displaysscale", displayScale);

		editor.putBoolean("prefloc_centerboat", centerOnBoat);

		editor.putBoolean("pref_showactionbar", showActionBar);

		editor.putString( "pref_chartsdir", chartsDir);
		editor.putStringSet( "pref_chartliblist", chartLibraries);

		// [GeoReference]
		if( navView != null) {
			// The inverse chart matrix turns screen pixels back into projected chart coordinates.
			Matrix inv = new Matrix();
			navView.chartMatrix.invert(inv);
			// The screen centre, for example (540, 960) on a 1080×1920 view, is the point mapped
			// back.
			float[] pts = new float[]{ navView.getWidth()/2, navView.getHeight()/2};
			inv.mapPoints( pts);
			// Projected X goes back to longitude and projected Y to latitude. The third value is
			// the scale of the current matrix.
			pts = new float[]{ (float) GeoUtils.metersToDegrees( pts[0]), (float) GeoUtils.mercatorYToLat( pts[1]),
					ScanNavView.matrixScale( navView.chartMatrix)};

			editor.putFloat("cur_longitude", pts[0]);
			editor.putFloat("cur_latitude", pts[1]);
			editor.putFloat("cur_scale", pts[2]);
			editor.putBoolean("pref_rotationactive", navView.isRotationActive());
		}

		// Writes all the edits in one commit.
		MLPreferences.applyEditor( editor);
	}

	/**
	 * Sets up the running app once per activity, and only when no permission request is in
	 * progress. It creates the chart manager, loads the objects on the first setup in this
	 * process, loads preferences and charts unless a saved Bundle will be restored, sets the
	 * viewport, restores the Bundle state, starts autosave and, after a second, offers chart
	 * installation when no charts are loaded.
	 */
	private void initializeApp() {
		// appStarted is set right away so calls from later lifecycle methods return without
		// effect.
		if( ! appStarted && ! permissionPending) {
			appStarted = true;
			
			// Taken once and cleared, so a later call never restores the same Bundle again.
			final Bundle uiState = savedState;					// runtime state to be restored
			savedState = null;

			LicenceActivity.registerDeviceIds(this);

			// Every chart function here depends on chartManager, so it must exist before
			// loadPreferences or loadChartsCatalog.
			chartManager = new com.valsania.scannav.charts.ChartManager();
			navView.setChartLayer( chartManager);

			// The static group keeps objects across activity recreation, so the files are read
			// only once per process.
			if( mainGroup == null) {
				mainGroup = new MLGroup();
				File autosaveFile = new File( MLPreferences.getAutosavePath(false));
				File curObjs = new File( MLPreferences.getFilesDirPath(false)+"/curobjects.gpx");
				final long stamp0 = autosaveFile.lastModified();
				final long stamp1 = curObjs.lastModified();
				// File.lastModified returns 0 for a missing file. Both files missing gives 0 and
				// 0, so nothing is loaded. If the GPX file written in onDestroy is newer it wins,
				// and otherwise the autosave file is loaded when it exists.
				if( stamp1 > stamp0) {
					com.valsania.scannav.geo.GpxFileTasks.loadGpx( curObjs.getPath());
				}
				else if( stamp0 > 0){
					// Reads the Parcel byte image written by autoSave.
					com.valsania.scannav.geo.GpxFileTasks.loadBinaryGpx( autosaveFile.getPath());
				}
			}
			// With a saved Bundle, onRestoreInstanceState below brings back the settings instead.
			if( uiState == null) {
				loadPreferences();
				loadChartsCatalog();
			}

			objects = mainGroup;
			navView.setOverlayGroup( objects);
			if( objectsListener != null) objectsListener.onGroupSelected( objects);

			// A fresh start uses the stored viewport. A restore leaves the view to the Bundle
			// state.
			if( uiState == null) {
				// scale is 0 when nothing was stored, and then the view is only centred on the
				// default or stored position.
				if( ScanNavActivity.scale > 0) {
					navView.applyViewport( GeoUtils.degreesToMeters( ScanNavActivity.longitude),
							GeoUtils.latToMercatorY( ScanNavActivity.latitude), ScanNavActivity.scale);
				}
				else {
					navView.centerOn( ScanNavActivity.longitude, ScanNavActivity.latitude);
				}
			}

			// The nav view gets a context menu, built in onCreateContextMenu.
			registerForContextMenu( navView);

			// Restored here, after the chart manager and overlay exist, because the restore
			// reloads charts and applies GPS state.
			if( uiState != null) 										// Restore UI aspect
				onRestoreInstanceState( uiState);
			// Starts the first countdown with the delay that loadPreferences or the default set.
			restartAutosave();											// Start autosave task
			final int nChartCount = chartManager.chartCount();
			// With no charts after loading, an install prompt is posted one second later.
			if( nChartCount <= 0) {
				final Handler hndlr = new Handler();
				hndlr.postDelayed( new InstallPromptTask(this), 1000);
			}

		}
	}

	/**
	 *  Only clears the foreground activity if it is the given one.
	 * @param activity
	 */
	public static void clearForegroundActivity( Activity activity) {
		if( foregroundActivity == activity) foregroundActivity = null;
	}

	/**
	 * The new listener gets the current group right away, so it has data before any change
	 * happens.
	 */
	public void setObjectsListener( GroupListener listener){
		this.objectsListener = listener;
		if( this.navView != null) navView.setDataListener( listener);
		if( this.objectsListener != null) this.objectsListener.onGroupSelected(objects);
	}

	/**
	 * Removes one object and notifies the listener. If it was the tracker's target waypoint, the
	 * target is cleared so the waypoint repetitors hide. Any gesture in progress on the nav view
	 * is stopped.
	 */
	public void removeGraphic( MLGraphics graphics){

		if( (objects != null) && (graphics != null)){
			objects.remove(graphics);
			if( this.objectsListener != null) this.objectsListener.onGroupSelected(objects);

			// Compared by reference with the tracker's waypoint.
			if( (gpsManager != null) && (graphics == gpsManager.getWaypoint()))
				setSelectedWaypoint(null);

			// Stopped so a drag does not keep acting on the removed object.
			if( navView != null) navView.stopGesture();
		}
	}

	/**
	 * Removes each non-null object in objs, which must not be null, and clears the target waypoint
	 * if it is one of them. The listener is notified once at the end, not per object.
	 */
	public void removeGraphics( ArrayList objs){

		// An empty list changes nothing and sends no notification.
		if( (objects != null) && ! objs.isEmpty()){
			MLWaypoint selwp = (gpsManager != null) ? gpsManager.getWaypoint() : null;
			for( Iterator iter= objs.iterator(); iter.hasNext();){
				final MLGraphics obj = (MLGraphics) iter.next();
				if( obj != null){
					objects.remove(obj);
					// Compared by reference with the waypoint read before the loop.
					if( obj == selwp) setSelectedWaypoint(null);
				}
			}

			if( this.objectsListener != null) this.objectsListener.onGroupSelected(objects);
			if( navView != null) navView.stopGesture();
		}
	}

	/**
	 * Clears the stored listener only if it is the one given. The nav view is told to drop it
	 * either way.
	 */
	public void unregisterListener( final GroupListener listener) {
		if( objectsListener == listener) objectsListener = null;
		if( this.navView != null) navView.removeDataListener( listener);
	}

	/**
	 * Starts one WiFi NMEA output per entry in the port preference. Entries are split on ";" and
	 * each one is uppercased and split on ":" into port and optional address. "UDP3556" (the
	 * default) or plain "3556" starts UDP on 3556, "UDP2000:HOST" sends UDP to HOST, and
	 * "TCP2000:HOST" opens TCP. A TCP entry with no address is skipped, and a bad port shows an
	 * error and is skipped.
	 */
	public void startNmeaOutput(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default starts UDP output on port 3556.
		String ports = prefs.getString( "prefnmeaout_wifiport", "UDP3556");
		
		if( ports != null && ports.length() > 0) {
			// split drops trailing empty entries, so a trailing ";" adds no output.
			String[] portSpecs = ports.split(";");
			for( String portname : portSpecs) {
				// The address is uppercased along with the protocol.
				String[] fields = portname.toUpperCase().split(":");
				if( fields.length < 1) continue;
				int portVal;
				final boolean hasAdress = fields.length > 1;
				final boolean isTcp = fields[0].startsWith("TCP");		
				// TCP needs a peer address, so such entries are skipped without a message.
				if( isTcp && !hasAdress) continue;

				try {
					// Drops the three-letter prefix: "TCP2000" gives 2000. An entry with neither
					// prefix must be a bare number.
					if( isTcp || fields[0].startsWith("UDP")) {
						portVal = Integer.parseInt( fields[0].substring(3));
					}
					else {
						portVal = Integer.parseInt( fields[0]);
					}
				}catch( NumberFormatException e) {
					// An empty entry such as "" fails here too, because parseInt("") throws.
					final StringBuilder msg = new StringBuilder();
					msg.append( getText(R.string.err_badportname) + ": " + portname + "\n");
					msg.append( e.toString());
					final String msgStr = msg.toString();
					Log.e("LifeCycle", msgStr);
					showMessage(msgStr, R.string.err);
					continue;
				}

				// The talker is looked up by the entry as written, before uppercasing.
				final com.valsania.scannav.nmea.WifiNmeaTalker nmeaTalker = com.valsania.scannav.nmea.NmeaSourceRegistry.get(getAppContext(), portname);
				// A bare "UDPnnnn" with no address takes the last branch.
				if( isTcp) {
					nmeaTalker.startTcp(portVal, fields[1]);
				}
				else if( hasAdress) {
					nmeaTalker.startUdpTo(portVal, fields[1]);
				}
				else {
					nmeaTalker.startUdp(portVal);
				}
				
			}
		}
	}

	/**
	 * Adds one object and notifies the listener. It does nothing before initializeApp has set
	 * objects.
	 */
	public void addGraphic(final MLGraphics obj){
		if( objects != null) {
			objects.add(obj);
			if( this.objectsListener != null) this.objectsListener.onGroupSelected(objects);
		}
	}

	/**
	 * Adds all objects and sends one notification. Unchecked because the list is a raw type.
	 */
	@SuppressWarnings("unchecked")
	public void addGraphics( final ArrayList objs) {
		if( objects != null) {
			objects.addAll( objs);
			if( this.objectsListener != null) this.objectsListener.onGroupSelected(objects);
		}
	}

	@TargetApi(11)
	public void updateActionBar() {
		final ActionBar ab = this.getActionBar();
		if( ab != null) {
			showActionBar = false;
			boolean updated = ab.isShowing() != showActionBar;
			if( updated) {
				if( ! showActionBar) ab.hide();
				else ab.show();
			}
		}
	}

	// ---------------------------

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data) {

		// Request codes: 1 preferences, 2 GPX import, 3 licence, 4 GPX export, 5 chart downloads,
		// 6 permissions.
		super.onActivityResult( requestCode, resultCode, data);
		// The activity is back in front as soon as a result arrives.
		foregroundActivity = this;

		// New settings may change the GPS source, so tracking is restarted.
		if( requestCode == 1) {
			loadPreferences();
			if( gpsManager != null)
				gpsManager.restartTracking();
		}
		else if( requestCode == 5) {				// Chart downloads: drop libraries whose folder is gone
			// Library folders are looked up under the default charts folder.
			final String chartdir = MLPreferences.getDefaultChartsDir();
			boolean haschanged = false;
			// Keeps only entries that are still folders. Example: libraries A and B with B deleted
			// leaves {A}, which is stored before the catalogue reloads.
			if( chartLibraries != null) {
				Set<String> newLibs = new HashSet<String>();
				Set<String> oldLibs = chartLibraries;
				for( String entry : oldLibs) {
					File path = new File( chartdir, entry);
					if( ! path.isDirectory()) {
						haschanged = true;
					}
					else {
						newLibs.add( entry);
					}
				}
				// When every folder still exists, nothing is written or reloaded.
				if( haschanged) {
					chartLibraries = newLibs;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putStringSet( "pref_chartliblist", chartLibraries);
					editor.apply();

					loadChartsCatalog();
					if( navView != null) navView.scheduleSettle();
				}
			}
		}
		else if( requestCode == 6) {						// PERMISSIONS;
			// Permission route through PermissionsActivity. Setup resumes whatever the user chose.
			if( ! appStarted) {
				permissionPending = false;
				initializeApp();
			}
		}
		else if( requestCode == 3) {
			// A new licence is applied by loading preferences again.
			loadPreferences();
		}
		else if( requestCode == 2) {		// Import GPX file
			// Both extras are optional. The folder is remembered for the next dialog even when no
			// file was picked.
			String path = null;
			String selectFolder = null;
			if( data != null) {
				path = data.getStringExtra("RESULT_PATH");									// Import this file
				selectFolder = data.getStringExtra("RESULT_DIR");
			}
			// Stored as the start folder for both import and export.
			if( selectFolder != null) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString( "pref_lastgpxdir", selectFolder);
				MLPreferences.applyEditor( editor);
			}
			// Import runs only when a file path came back.
			if( path != null) {
				System.out.println("Loading GPX File... "+path);
				com.valsania.scannav.geo.GpxFileTasks.loadGpx( path);
			}
		}
		else if( requestCode == 4) {		// Export GPX file
			String path = null;
			String selectFolder = null;
			if( data != null) {
				path = data.getStringExtra("RESULT_PATH");									// Export to this file
				selectFolder = data.getStringExtra("RESULT_DIR");
			}
			if( selectFolder != null) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString( "pref_lastgpxdir", selectFolder);
				MLPreferences.applyEditor( editor);
			}
			if( path != null) {
				// Adds ".gpx" unless the path already ends with it, ignoring case. "Trip.GPX" is
				// kept as is and "trip" becomes "trip.gpx". For a path shorter than the suffix,
				// regionMatches gets a negative offset and returns false, so "a" becomes "a.gpx".
				final String suffix = ".gpx";
				if( ! path.regionMatches(true, path.length() - suffix.length(), suffix, 0, suffix.length())) {
					path = path + suffix;
				}
				System.out.println("Exporting Objects to... "+path);
				// Exports the activity's whole object group.
				com.valsania.scannav.geo.GpxFileTasks.saveGpx(objects,  path);
			}
		}
	}

	@Override
	public void onClick(View v) {											// Button click
		// The tool buttons pass their own view id to the nav view as the tool id.
		switch( v.getId()) {
			case R.id.tool_select:
			case R.id.tool_waypoint:
			case R.id.tool_route:
				navView.setTool( v.getId());
				break;

			case R.id.but_zoomplus:
				// A factor of 2 zooms in and 0.5 zooms out, around the last touch point.
				navView.zoomAtLastTouch( 2.0f);
				break;

			case R.id.but_zoommoins:
				navView.zoomAtLastTouch( 0.5f);
				break;

			case R.id.but_gps:
				requestGpsActivation();
				break;
			case R.id.logoscannav:
			case R.id.but_logoscannav:
				showAboutDialog();
				break;
			case R.id.but_menu:
				showPopup( v);
				break;
		}
	}

	@Override
	public boolean onContextItemSelected( final MenuItem item) {
		// Context menu entries share handling with the options menu.
		return onOptionsItemSelected( item);
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		com.valsania.scannav.geo.ErrorReporter reporter=com.valsania.scannav.geo.ErrorReporter.getInstance( this);
		// New crash reports are offered before anything else sets up.
		showCrashReportDialog(reporter, false);

		reporter.register(this);

		// Window features must be requested before setContentView, or the platform throws.
		getWindow().requestFeature( Window.FEATURE_NO_TITLE);

		updateActionBar();

		com.valsania.scannav.geo.DisplayScale.getInstance().setDisplayMetrics( this.getResources().getDisplayMetrics());

		// Set main activity
		ScanNavActivity.instance = this;
		toast = Toast.makeText( ScanNavActivity.this, "", Toast.LENGTH_LONG);

		// instance was set just above, so this warning finds an activity to show on.
		if( ! jniLoaded)
			showTitledMessage("Warning: JNI not initialised!", "Error");

		// navView is found right after the layout is set. initializeApp and the static helpers
		// depend on it.
		setContentView( R.layout.scannav_activity);
		navView = (ScanNavView) this.findViewById(R.id.scanNavView);

		final FragmentManager fm = getSupportFragmentManager();
		// The list starts hidden. showListObjects decides later whether it appears.
		this.listFragment = fm.findFragmentById( R.id.objs_fragment);
		if( this.listFragment != null){
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide( this.listFragment);
			ft.commit();
		}

		progressParent = (ViewGroup) findViewById( R.id.progressparent);
		// Progress views are attached with these params in onResume: full width, placed above the
		// repetitors row.
		this.repLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.repLayoutParams.addRule(RelativeLayout.ABOVE,R.id.repetitors);
		this.repLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		this.repLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		clockView = findViewById( R.id.analogClock1);

		this.repCogView = findViewById( R.id.repCOG);
		this.repSogView = findViewById( R.id.repSOG);

		this.repVmgView = findViewById( R.id.repVMG);

		// Every repetitor starts hidden until applyRepetitorVisibility runs with real GPS state.
		this.repDptView = findViewById( R.id.repDPT);
		if( this.repDptView != null)
			this.repDptView.setVisibility( View.GONE);

		if( this.repCogView != null)
			this.repCogView.setVisibility( View.GONE);
   	 	if( this.repSogView != null)
   	 		this.repSogView.setVisibility( View.GONE);
   	 	if( this.repVmgView != null)
   	 		this.repVmgView.setVisibility( View.GONE);

   	 	this.repDtwView = findViewById( R.id.repDTW);
   	 	this.repBtwView = findViewById( R.id.repBTW);
   	 	this.repXteView = findViewById( R.id.repXTE);
   	 	this.repEteView = findViewById( R.id.repETE);
   	 	this.repEtaView = findViewById( R.id.repETA);

   	 	if( this.repDtwView != null)
   	 		this.repDtwView.setVisibility( View.GONE);
   	 	if( this.repBtwView != null)
   	 		this.repBtwView.setVisibility( View.GONE);
   	 	if( this.repXteView != null)
   	 		this.repXteView.setVisibility( View.GONE);
   	 	if( this.repEteView != null)
   	 		this.repEteView.setVisibility( View.GONE);
   	 	if( this.repEtaView != null)
   	 		this.repEtaView.setVisibility( View.GONE);

   	 	// Registered once here; onDestroy unregisters it.
   	 	this.registerReceiver( this.chartInstallReceiver, new IntentFilter( "com.valsania.scannav.services.chartinstaller.results"));

   	 	// Kept until initializeApp, because the restore needs the chart manager and objects that
   	 	// setup creates.
   	 	savedState = savedInstanceState;		// State to be restored once initialized
   	 	appStarted = false;						// App is not started

   	 	// Permissions are checked only on the first onCreate in the process. Later recreations go
   	 	// straight to initializeApp.
   	 	if( ! ScanNavActivity.initialized) {
   	 		 ArrayList<String> wanted = new ArrayList<String>();
   	 		 wanted.add( android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
   	 		 wanted.add( android.Manifest.permission.ACCESS_FINE_LOCATION);
   	 		 wanted.add( android.Manifest.permission.READ_PHONE_STATE);
   	 		 wanted.add( android.Manifest.permission.BLUETOOTH_ADMIN);

   	 		 ArrayList<String> notgranted = new ArrayList<String>();
   	 		 ArrayList<String> granted = new ArrayList<String>();
   	 		 // Sorts each wanted permission into granted or missing.
   	 		 for( String perm : wanted) {
   	 		 	 if( ContextCompat.checkSelfPermission(this,  perm) != PackageManager.PERMISSION_GRANTED) {
  	 		 		 notgranted.add( perm);
   	 		 	 }
   	 		 	 else {
   	 		 		 granted.add( perm);
   	 		 	 }
   	 		 }

   	 		 // Both lists are shown in a toast.
   	 		 showToast("Granted permissions: "+granted.toString()+"\n\nMissing permissions: "+ notgranted.toString());

   	 		 // With any permission missing, setup waits. PermissionsActivity returns with code 6,
   	 		 // and onActivityResult then calls initializeApp.
   	 		 if( ! notgranted.isEmpty()) {
   	 			 if( wanted.size() > 1) {
   	 				 Intent perm = new Intent( this, PermissionsActivity.class);
   	 				 this.startActivityForResult( perm, 6);
   	 			 }
   	 			 else
 	 			 ActivityCompat.requestPermissions(this, notgranted.toArray( new String[notgranted.size()]), 6);
   	 			 // Blocks the initializeApp call in onResume and the autosave work until the
   	 			 // permission result arrives.
   	 			 permissionPending = true;
   	 		 }
   	 		 else {
   	 			 initializeApp();
   	 		 }
   	 	}
   	 	else {
   	 		 // The process already passed the permission check, so setup starts at once.
   	 		 initializeApp();
   	 	}
   	 	// Set after the check, so only the first creation in this process checks permissions.
   	 	ScanNavActivity.initialized = true;							// ALREADY INITIALIZED
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// For the menu button, the extra menu is inflated and its check marks are set through
		// onPrepareOptionsMenu.
		if( R.id.but_menu == v.getId()) {
			getMenuInflater().inflate(R.menu.extra, menu);
			onPrepareOptionsMenu(menu);
		}
		else {
			menu.setHeaderTitle("Sample menu");
			menu.add(0, 0, 0, "This is the menu Item");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.actions, menu);
		return true;
	}

	@Override
	protected void onDestroy() {

    	// Unregister errors, such as a receiver that was never registered, are logged and then
    	// ignored.
    	try{
    		unregisterReceiver( this.chartInstallReceiver);
    	}catch( Exception except){
			Log.e("LifeCycle","Exception while unregistering broadcast in onPause...", except);
    	}

    	// This GPX file is the one initializeApp prefers when it is newer than the autosave file.
    	String fname = MLPreferences.getFilesDirPath(true)+"/curobjects.gpx";
		// Clearing the dirty flag stops a later autosave from writing over this final save with
		// the same data.
		MLGeorefObject.resetDirty();
		com.valsania.scannav.geo.GpxFileTasks.saveGpx( mainGroup, fname);

		// Stops sensors, GPS (which also detaches the track and boat), every NMEA output and the
		// render thread.
		setSensorsEnabled(false);
		setGpsEnabled( false);
		com.valsania.scannav.nmea.NmeaSourceRegistry.stopAll();

		if( navView != null) navView.stopRenderThread();

		// A newer activity may already have replaced instance, and it is left alone.
		if( ScanNavActivity.instance == this) ScanNavActivity.instance = null;

		ScanNavActivity.clearForegroundActivity( this);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back on the task's root screen asks before quitting. Other keys and screens get the
		// default handling.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && isTaskRoot()) {
			new AlertDialog.Builder( this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.quit_title)
			.setMessage(R.string.really_quit)
			.setPositiveButton(R.string.yes_button, new QuitConfirmListener(this))
			.setNegativeButton(R.string.no_button, null)
			.show();

			// Returning true consumes the key so the default back action does not run.
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item) {

		// Returns true for handled items and false for unknown ids. A few branches return early.
		final int id = item.getItemId();
		switch( id) {
			case R.id.objmenu_close:
				if( this.listFragment != null) {
					 showListObjects = false;
					 applyListFragmentVisibility( false);
				}
				break;

			case R.id.tool_query:
			case R.id.tool_route:
			case R.id.tool_select:
			case R.id.tool_waypoint:
			case R.id.tool_addroute:
			case R.id.tool_addwp:
				navView.setTool( item.getItemId());
				break;

			case R.id.action_preferences:
				{
					// Saves current values first so the preferences screen shows them. The result
					// comes back as code 1.
					savePreferences(); // Transfer values
					Intent intent = new Intent().setClass(this, MLPreferences.class);
					startActivityForResult( intent, 1);
				}
				break;
			case R.id.action_licence:
				{
					savePreferences(); // Transfer values
					Intent intent = new Intent().setClass(this, LicenceActivity.class);
					startActivityForResult( intent, 3);
				}
				break;
			case R.id.action_zoomin:
				navView.zoomAtLastTouch( 2.0f);
				return true;

			case R.id.action_zoomout:
				navView.zoomAtLastTouch( 0.5f);
				return true;

			case R.id.action_chartslib:
			{
				// The chart library dialog starts in the default charts folder. Its OK button goes
				// to ConfirmClickListener.
				final ChartLibDialog dlg = new ChartLibDialog( this, MLPreferences.getDefaultChartsDir());
				final ConfirmClickListener clickListener = new ConfirmClickListener( this, dlg);
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok_button), clickListener);
				dlg.show();
			}
				break;

			case R.id.action_dlinstcharts:
			{
				// Result code 5 prunes libraries whose folders are gone.
				final Intent intent = new Intent(this, DLChartsListActivity.class);
				startActivityForResult( intent, 5);
			}
				break;

			case R.id.action_showactionbar:
				showActionBar = ! showActionBar;
				updateActionBar();
				break;

			case R.id.action_rotationactive:
			{
				if( navView != null) {
					// Turning rotation off also resets the applied rotation.
					if( navView.isRotationActive()) {
						navView.setRotationActive(false);
						navView.resetRotation();
					}
					else {
						navView.setRotationActive(true);
					}
				}
			}
				break;

			case R.id.action_showclock:
				showClock = ! showClock;
				updateClockVisibility();
				// The check mark follows the new value.
				item.setChecked( showClock);
				break;

			case R.id.action_frames:
				showFrames = ! showFrames;
				item.setChecked( showFrames);
				// The nav view redraws on schedule with the new frame setting.
				navView.scheduleRedraw();
				showToast( String.format("Frames %s", (showFrames) ? "ON" : "OFF"));
				break;

			case R.id.action_showwplist:
				if( this.listFragment != null) {
					showListObjects = ! showListObjects;
					applyListFragmentVisibility( showListObjects);
				}
				break;

			case R.id.action_showdisplays:
				showDisplays = ! showDisplays;
				applyRepetitorVisibility();
				item.setChecked( showDisplays);
				break;

			case R.id.action_gps:
				requestGpsActivation();
				break;

			case R.id.action_sensors:
				// The check mark is read back after the change, so it shows whether listening
				// really started.
				setSensorsEnabled( ! isSensorsActive());
				item.setChecked( isSensorsActive());
				break;

			case R.id.action_sortienmea:
				// Toggles NMEA output: starts every configured output when none is running and
				// stops them all otherwise.
				if( ! com.valsania.scannav.nmea.NmeaSourceRegistry.isAnyActive()) {
					startNmeaOutput();
				}
				else {
					com.valsania.scannav.nmea.NmeaSourceRegistry.stopAll();
				}
				break;

			case R.id.action_permissions:
				Intent perm = new Intent( this, PermissionsActivity.class);
				startActivityForResult( perm, 6);
				break;

			case R.id.action_chartboundaries:
				showCoverage = ! showCoverage;
				item.setChecked(showCoverage);

				navView.invalidate();
				showToast( String.format("Cadres %s", (showCoverage) ? "ON" : "OFF"));
				break;

			case R.id.action_sendreports:
				com.valsania.scannav.geo.ErrorReporter reporter=com.valsania.scannav.geo.ErrorReporter.getInstance( this);
				showCrashReportDialog( reporter, true);
				break;

			case R.id.action_centrage:
				// Switching centring on also jumps the view to the best known position, if there
				// is one.
				centerOnBoat = ! centerOnBoat;
				if( centerOnBoat) {
					if( gpsManager == null) {
						gpsManager = new com.valsania.scannav.nmea.LocationTracker();
					}
					// May be null when no location is known yet, and then the view does not move.
					Location pos = gpsManager.getBestLocation();
					if( pos != null && navView != null) {
						double ypos = GeoUtils.latToMercatorY( pos.getLatitude());
						double xpos = GeoUtils.degreesToMeters( pos.getLongitude());

						navView.ensureVisible(xpos, ypos);
					}
				}
				break;

			case R.id.action_tool:									// Submenu: Set/Reset tool
			{
				final android.view.Menu toolmenu = item.getSubMenu();
				final int[] menuIds = new int[] {
						R.id.tool_query,
						R.id.tool_addwp,
						R.id.tool_addroute
				};
				// Checks the submenu entry that matches the nav view's current tool and unchecks
				// the others. Missing entries are skipped.
				final int tool = navView.getCurrentTool();
				for( int i = 0; i < menuIds.length; i++) {
					final MenuItem menu = toolmenu.findItem( menuIds[i]);
					if( menu == null) continue;
					menu.setChecked( menuIds[i] == tool);
				}
			}
				// Returns at once after updating the check marks.
				return true;

			case R.id.action_about:
				showAboutDialog();
				break;

			case R.id.action_exportgpx:
			{

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The dialog opens in the last GPX folder used, or in the app files folder.
				String gpxDir = prefs.getString("pref_lastgpxdir", MLPreferences.getFilesDirPath(false));
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				intent.putExtra("TITLE", getString( R.string.title_exportGPX));
				intent.putExtra("START_PATH", gpxDir);
				// Export uses mode 0 and result code 4. Import below uses mode 1 and code 2.
				intent.putExtra("SELECTION_MODE", 0);
				intent.putExtra("FORMAT_FILTER", new String[]{"gpx"});
				intent.putExtra("SHORTCUT_SUBDIR", "files");
				intent.putExtra("INCLUDE_DOWNLOADS", true);
				this.startActivityForResult( intent, 4);
				}
				break;

			case R.id.action_insertgpx:
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this);
				final String gpxDir = prefs.getString("pref_lastgpxdir", MLPreferences.getFilesDirPath(false));
				final Intent intent = new Intent(getBaseContext(), FileDialog.class);
				intent.putExtra("TITLE", getString( R.string.title_importGPX));
				intent.putExtra("START_PATH", gpxDir);
				intent.putExtra("SELECTION_MODE", 1);
				intent.putExtra("FORMAT_FILTER", new String[]{"gpx"});
				intent.putExtra("SHORTCUT_SUBDIR", "files");
				intent.putExtra("INCLUDE_DOWNLOADS", true);
				this.startActivityForResult( intent, 2);
				}
				break;

			case R.id.action_layers:
				{
					final ArrayList layers = new ArrayList();
					// Lists every MLGraphics in the group for the layers dialog. Needs
					// initializeApp to have set objects.
					objects.collectInstances(MLGraphics.class, layers);
					final LayersDialog dlg = new LayersDialog(this, layers);
					dlg.show();
				}
				break;

			case R.id.action_onlinedocumentation:
				{
					openOnlineDocumentation(null);
				}
				break;

			case R.id.action_documentation:
				{
					final StringBuilder msg = new StringBuilder();
					boolean started = false;

					// Tries the public Downloads folder first and the app's own files folder if
					// that copy fails. Errors from both tries build up in msg.
					File pdfFile = extractDocumentation( new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), msg);
					if( pdfFile == null) {
						pdfFile = extractDocumentation( getFilesDir(), msg);
					}

					if( pdfFile != null) {
						try {
							// First try: a file: URI.
							final Uri data = Uri.fromFile( pdfFile);
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setDataAndType( data, "application/pdf");

							startActivity( intent);
							started = true;
						}catch( Exception except) {
							msg.append( "Exception while starting Pdf activity with file: protocol.\nPath: " + pdfFile + "\n" + except.toString());
						}
						// Second try: a FileProvider content URI with read permission granted.
						if( ! started) {
							try {
								Uri data = FileProvider.getUriForFile( this, "com.example.app.provider", pdfFile);
								final Intent providerintent = new Intent( Intent.ACTION_VIEW);
								providerintent.setDataAndType( data, "application/pdf");
								providerintent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);

								startActivity( providerintent);
								started = true;
							}catch( ActivityNotFoundException except) {
								String exceptText = except.toString();
								msg.append( exceptText);
							}
							catch( Exception except) {
								msg.append( "Exception while starting Pdf activity from FileProvider.\n" + except.toString());
							}
						}
					}

					// When no viewer opened, the user is offered the online manual instead.
					if( ! started) {
						new AlertDialog.Builder( ScanNavActivity.this)
						.setTitle( getString( R.string.action_documentation))
						.setMessage( getString(R.string.confirm_onlinedoc))
						.setPositiveButton( R.string.yes_button, new DocumentationClickListener( this))
    					.setNegativeButton( R.string.cancel_button, new NoOpClickListener( this))
						.show();
					}
				}
				break;

			default:
				return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		// While permissions are pending, setup has not run, so there is nothing to save. Otherwise
		// the timer stops and the objects are saved right away.
		if( ! this.permissionPending) {
			stopAutosave();
			autoSave();
		}
		// Clears the foreground activity only if it is this one.
		ScanNavActivity.clearForegroundActivity( this);

		// Progress views come off this screen until onResume attaches them again.
		ProgressContainer.getInstance().detachFrom( progressParent);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu) {

		// Sets each menu check mark from current state. Items missing from the given menu are
		// skipped, so the options menu and the popup menu can share this method.
		MenuItem item = menu.findItem(R.id.action_frames);
		if( item != null)
			item.setChecked( showFrames);

		item = menu.findItem( R.id.action_gps);
		if( item != null) {
			// Stored so setGpsEnabled can change the icon later.
			gpsMenuItem = item;

			if( isGpsActive())
				item.setIcon( R.drawable.toolgps_on);
			else
				item.setIcon( R.drawable.toolgps_off);
			item.setChecked( isGpsActive());
		}

		item = menu.findItem( R.id.action_sortienmea);
		if( item != null) {
			item.setChecked( com.valsania.scannav.nmea.NmeaSourceRegistry.isAnyActive());
		}

		item = menu.findItem(R.id.action_centrage);
		if (item != null)
			item.setChecked(centerOnBoat);

		item = menu.findItem(R.id.action_sensors);
		if (item != null)
			item.setChecked( isSensorsActive());

		item = menu.findItem(R.id.action_chartboundaries);
		if( item != null)
			item.setChecked( showCoverage);

		item = menu.findItem(R.id.action_showactionbar);
		if( item != null)
			item.setChecked( showActionBar);

		if( navView != null) {
			item = menu.findItem(R.id.action_rotationactive);
			if (item != null)
				item.setChecked(navView.isRotationActive());
		}

		if( clockView != null) {
			item = menu.findItem(R.id.action_showclock);
			if( item != null)
				item.setChecked( showClock);
		}

		item = menu.findItem(R.id.action_showdisplays);
		if( item != null)
			item.setChecked( showDisplays);

		if( this.listFragment != null) {
			item = menu.findItem( R.id.action_showwplist);
			if( item != null)
				item.setChecked(showListObjects);
		}

		// The send-reports entry is added only while parked reports exist, and only once, because
		// an entry already in the menu is not added again.
		com.valsania.scannav.geo.ErrorReporter reporter=com.valsania.scannav.geo.ErrorReporter.getInstance( this);
		// The send-reports entry is added once, only while parked reports exist.
		if( reporter.hasLaterReports() && menu.findItem( R.id.action_sendreports) == null) {
			menu.add( Menu.NONE,R.id.action_sendreports, 0, R.string.action_sendreports);
		}

		// Returns the result of the base class.
		return super.onPrepareOptionsMenu( menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 6 resumes setup whether or not permissions were granted.
		super.onRequestPermissionsResult( requestCode, permissions, grantResults);
		StringBuilder status = new StringBuilder();

		if( requestCode == 6) {
			// When permission logging is on, each permission's result is listed in a dialog.
			if( ScanNavActivity.permissionLogging) {
				HashMap<String,Integer> results = new HashMap<String,Integer>();
				for(  int i = 0; i < permissions.length; i++) {
					results.put( permissions[i], grantResults[i]);

					status.append( "\n"+permissions[i] + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? ": Granted" : ": Refused"));
				}

				ScanNavActivity.showTitledMessage( status.toString(), "Permissions");
			}

			// Clears the wait before initializeApp, which would otherwise return without doing
			// anything.
			this.permissionPending = false;
			initializeApp();
		}
		else {
			// Other request codes are only reported in a toast.
			showToast( "onRequestPermissionsResult: Unexpected requestcode : "+requestCode);
		}
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		// Called by the platform and also by initializeApp with the Bundle it kept. State is
		// ignored while permissions are pending. Otherwise switches, chart folder and libraries
		// are restored, charts are reloaded, GPS and NMEA output go back to their saved states,
		// and the view, clock and list are updated.
		super.onRestoreInstanceState( savedInstanceState);

		// Setup has not run, so the restore is skipped.
		if( this.permissionPending) {
			 return;			// Ignore restored state
		}

		showFrames = savedInstanceState.getBoolean("showframes", showFrames);
		showCoverage = savedInstanceState.getBoolean("showcadres", showCoverage);
		showClock = savedInstanceState.getBoolean("showclock", showClock);
		showDisplays = savedInstanceState.getBoolean("showdisplays", showDisplays);
		showListObjects = savedInstanceState.getBoolean("showlistobj", showListObjects);
		showActionBar = savedInstanceState.getBoolean("showactionbar", showActionBar);

		showCog = savedInstanceState.getBoolean("rep_cog", showCog);
		showSog = savedInstanceState.getBoolean("rep_sog", showSog);
		showVmg = savedInstanceState.getBoolean("rep_vmg", showVmg);

		showBtw = savedInstanceState.getBoolean("rep_btw", showBtw);
		showDtw = savedInstanceState.getBoolean("rep_dtw", showDtw);

		showXte = savedInstanceState.getBoolean("rep_xte", showXte);
		showEte = savedInstanceState.getBoolean("rep_ete", showEte);
		showEta = savedInstanceState.getBoolean("rep_eta", showEta);

		showDpt = savedInstanceState.getBoolean("rep_dpt", showDpt);

		displayScale = savedInstanceState.getInt("displaysscale", displayScale);

		centerOnBoat = savedInstanceState.getBoolean("prefloc_centerboat", centerOnBoat);

		// Missing keys keep the current values.
		String chartsdir = savedInstanceState.getString("pref_chartsdir");
		if( chartsdir != null) chartsDir = chartsdir;
		@SuppressWarnings("unchecked")
		Set<String> chartlibs = (Set<String>) savedInstanceState.getSerializable( "pref_chartliblist");
		// Read back from the Serializable that onSaveInstanceState stored.
		if( chartlibs != null) chartLibraries = chartlibs;
		
		// Charts reload with the restored library set.
		updateActionBar();
		loadChartsCatalog();
		
		// With no saved flag the current GPS state is kept. Enabling also attaches a track.
		setGpsEnabled( savedInstanceState.getBoolean("gpsactive", isGpsActive()));
		// NMEA output is started when it was on and stopped otherwise.
		if( savedInstanceState.getBoolean("nmeaoutputactive", com.valsania.scannav.nmea.NmeaSourceRegistry.isAnyActive())) {
			startNmeaOutput();
		}
		else com.valsania.scannav.nmea.NmeaSourceRegistry.stopAll();

		// The nav view restores its own state from the same Bundle.
		if( this.navView != null)
			this.navView.restoreState(savedInstanceState);
		updateClockVisibility();
		// Shows or hides the list and re-wires its listeners to match the restored flag.
		applyListFragmentVisibility( showListObjects);
	}

	@Override
	protected void onResume() {

		// Runs before super, and returns without effect when already started or when permissions
		// are pending.
		if( !appStarted) initializeApp();
		super.onResume();

		// Marks this activity as the one in front for the static message helpers.
		ScanNavActivity.foregroundActivity = this;
		// Progress views are attached again every time the screen comes back.
		ProgressContainer.getInstance().attachTo( progressParent, this.repLayoutParams);

		if( navView != null) {
			// Rendering runs only while the screen is in the foreground. Settling refreshes the
			// display after resume.
			navView.startRenderThread();
			navView.scheduleSettle();
		}

		// Autosave waits until setup is done.
		if( this.permissionPending) {
			return;
		}
		// Starts a new countdown after onPause cancelled the last one.
		restartAutosave();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores switches and states under the same keys onRestoreInstanceState reads. Coverage
		// uses the key "showcadres".
		super.onSaveInstanceState( savedInstanceState);

		// The GPS and NMEA flags let onRestoreInstanceState put tracking and output back.
		savedInstanceState.putBoolean( "showframes", showFrames);
		savedInstanceState.putBoolean( "showcadres", showCoverage);

		savedInstanceState.putBoolean( "showclock", showClock);
		savedInstanceState.putBoolean( "showdisplays", showDisplays);
		savedInstanceState.putBoolean( "showlistobj", showListObjects);

		savedInstanceState.putBoolean( "gpsactive", this.isGpsActive());
		savedInstanceState.putBoolean( "nmeaoutputactive", com.valsania.scannav.nmea.NmeaSourceRegistry.isAnyActive());

		savedInstanceState.putBoolean( "showactionbar", showActionBar);

		savedInstanceState.putBoolean( "rep_cog", showCog);
		savedInstanceState.putBoolean( "rep_sog", showSog);
		savedInstanceState.putBoolean( "rep_vmg", showVmg);

		savedInstanceState.putBoolean( "rep_btw", showBtw);
		savedInstanceState.putBoolean( "rep_dtw", showDtw);

		savedInstanceState.putBoolean( "rep_xte", showXte);
		savedInstanceState.putBoolean( "rep_ete", showEte);
		savedInstanceState.putBoolean( "rep_eta", showEta);

		savedInstanceState.putBoolean( "rep_dpt", showDpt);

		savedInstanceState.putInt( "displaysscale", displayScale);

		savedInstanceState.putBoolean( "prefloc_centerboat", centerOnBoat);
		// Null folder and library values are not stored, so a restore keeps its current values for
		// them.
		String chartsdir = chartsDir;
		if( chartsdir != null) {
			savedInstanceState.putString( "pref_chartsdir", chartsdir);
		}
		Set<String> chartlibs = chartLibraries;
		if( chartlibs != null) {
			// Stored as a Serializable, so the set's class must be serializable.
			savedInstanceState.putSerializable( "pref_chartliblist", (Serializable)chartlibs);
		}

		// The nav view adds its own state to the same Bundle.
		if( this.navView != null)
			this.navView.saveState( savedInstanceState);
	}

	@Override
	protected void onStop() {
		// Preferences are written only after setup, when the fields hold loaded values.
		if( appStarted) {
			savePreferences();
		}
		super.onStop();
	}

	/**
	 * Registers a chart folder as a library and reloads the catalogue. The chart manager first
	 * drops what it had for that folder. The default charts folder itself is never added to the
	 * list. Any other folder is known by its last name, so "…/Atlantic" adds "Atlantic" unless
	 * that name is already listed.
	 */
	@TargetApi(11)
	void addChartDirectory( String pathName){

		File pathdir = new File( pathName);

		// The manager forgets this folder's old content before the reload.
		chartManager.clearFolder(pathName);

		// Add directory to libraries list & save preferences
		boolean found = false;
		String displayname = null;
		// Compared as File objects, so the path must match the default folder's path.
		if( pathdir.equals( new File(MLPreferences.getDefaultChartsDir()))) found = true;
		else {
			displayname=pathdir.getName();
		}
		// Search by last name only. Two folders with the same name count as one library.
		if( ! found && this.chartLibraries != null) {
			if( displayname != null) {
				for( String name : this.chartLibraries) {
					if( name.equals(displayname)) {
						found = true;
						break;
					}
				}
			}
		}
		if( ! found) {
			if( chartLibraries == null) {
				chartLibraries = new HashSet<String>();
			}
			// Copied before adding, so the set taken from preferences is not changed in place.
			if( chartLibraries != null && displayname != null) {
				chartLibraries = new HashSet<String>( chartLibraries);
				chartLibraries.add(displayname);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putStringSet( "pref_chartliblist", chartLibraries);
				editor.apply();
			}
		}

		// The whole catalogue reloads, including the new library.
		loadChartsCatalog();

		if( this.navView != null) {
			this.navView.invalidate();
		}

		return;
	}

	/**
	 * Returns the track GPS fixes go to, creating one when there is none and creation is not
	 * blocked. A new track is named after the current time in UTC in the format "yyyy-MM-dd HH:mm
	 * z", uses the width and colour last stored by TrackDialog if there are any, goes into the
	 * default layer and is added to the objects group. The result can be null.
	 */
	protected MLTrack getOrCreateTrack() {
		// An existing track is reused. Only a null currentTrack with creation allowed makes a new
		// one.
		if( currentTrack == null && ! trackCreationBlocked) {
			// UTC time to the minute, so two tracks started in the same minute get the same name.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			StringBuilder name = new StringBuilder();
			name.append( sdf.format( System.currentTimeMillis()));
			MLTrack track = new MLTrack(name.toString());
			lastTrack = currentTrack = track;
			// Without stored values, the track keeps the MLTrack defaults.
			if( TrackDialog.defaultsStored) {							// Use saved default properties
				currentTrack.setWidth( TrackDialog.lastBrushWidth);
				currentTrack.setColor( TrackDialog.lastColor);
			}
			// Each new track goes into the default layer.
			track.setClassName(MLPreferences.getDefaultLayer());
			track = currentTrack;
			// Before setup there is no group, and the track exists only in the static fields.
			if( objects != null) {
				objects.add(track);
				if( objectsListener != null) {
					objectsListener.onGroupSelected( objects);
				}
			}
		}

		// Null when blocked and no track exists.
		return currentTrack;
	}

	/**
	 * Displays the extra menu as a popup anchored on the given view.
	 *
	 * @param v	Invoking view
	 */
	@TargetApi(11)
	public void showPopup( View v) {
		// Shows the extra menu as a popup. Its items go to MenuItemClickListener.
		PopupMenu popup=new PopupMenu( this, v);

		popup.getMenuInflater().inflate( R.menu.extra, popup.getMenu());

		popup.setOnMenuItemClickListener( new MenuItemClickListener( this));
		// Check marks are set before showing, using the same code as the options menu.
		onPrepareOptionsMenu( popup.getMenu());
		popup.show();
	}

	public int getObjectCount(){
		int count = 0;
		if( objects != null) count = objects.size();
		return count;
	}

	void loadChartsCatalog(){
		// Needs the chart manager that initializeApp creates. Before that, it logs a warning and
		// returns.
		if( chartManager == null) {
			Log.w("LifeCycle", "Warning: LoadChartsCatalog: m_chartmanager is NULL ");
			return;
		}

		String root = MLPreferences.getDefaultChartsDir();
		this.getFilesDir().getAbsolutePath();
		// Licence codes are loaded again before any charts are read.
		LoadLicenceCodes( this.getFileStreamPath("licence.lic").getPath());

		StringBuilder msg = null;
		// Move chart files left in the charts root folder to the "Migrated" library
		File charts = new File( MLPreferences.getDefaultChartsDir());
		// Chart files lying loose in the charts folder, as SnmapFileFilter picks them, are moved
		// into a "Migrated" library.
		File[] contents = charts.listFiles( new SnmapFileFilter(this));
		if( contents != null && contents.length != 0) {
			// Example: two loose files, one moved and one failing, gives a count of 1, so
			// "Migrated" is registered, and the failure is reported in one dialog.
			File migrated = new File( charts, "Migrated");
			msg = new StringBuilder();
			try {
				// The folder is created if it is missing. If it cannot be created, no files are
				// moved and the error is reported.
				boolean dirOK = migrated.isDirectory();
				if( ! dirOK) {
					dirOK = migrated.mkdirs();
					if( ! dirOK) {
						msg.append( migrated.getPath() + ": Cannot create the Migrated folder");
					}
				}

				if( dirOK) {
					int ncount = 0;
					for( File cart : contents) {
						// An existing file with the same name in Migrated is deleted first so the
						// rename can take its place.
						File target = new File( migrated, cart.getName());
						target.delete();
						if( ! cart.renameTo( target)) {
							msg.append( cart.getName() + ": failed to move to Migrated folder");
						}
						else ncount++;
					}
					// The library is registered only when at least one file actually moved.
					if( ncount > 0) {
						// addChartLibrary puts "Migrated" into chartLibraries, so the reload loop
						// below loads it again after clearCharts.
						this.addChartLibrary("Migrated");
						chartManager.browseFolder("Migrated", false);
					}
				}
			}
			catch( Exception ae) {
				Log.e("LifeCycle", "Exception in doMigrateLegacyRoot", ae);
				msg.append( "Internal error MigrateLegacyRoot: "+ae.getLocalizedMessage());
			}
		}

		// All migration errors go into one dialog.
		if( msg != null && msg.length() > 0) {
			showTitledMessage( msg.toString(), "Migration error");
		}

		// Clears every chart and then loads each listed library from the default charts folder
		// plus "/" plus its name.
		chartManager.clearCharts();

		// A null library list leaves the catalogue empty.
		if( chartLibraries != null) {
			Iterator<String> cursor = chartLibraries.iterator();
			while( cursor.hasNext()) {
				final String library = cursor.next();
				final String libdir = root + "/" + library;
				chartManager.loadFolder(libdir, false);
			}
		}

		// The listener always gets the manager after the reload.
		if( chartCatalogListener != null) chartCatalogListener.onResult(chartManager);
	}

	/**
	 * Sets the tracker's target waypoint, or clears it with null. Without a tracker nothing
	 * happens.
	 */
	public void setSelectedWaypoint( MLWaypoint waypoint) {
		if( gpsManager != null) {
			gpsManager.setWaypoint( waypoint);
			// The waypoint repetitors depend on the tracker having a target, so visibility is
			// recomputed.
			applyRepetitorVisibility();
		}
	}

	/**
	 * Narrows the shown objects to those the list fragment collects. A null filter, or one that
	 * collects nothing, sets a null selection and clears the filter. The filter must be an
	 * ObjectsListFragment.
	 */
	public void applyObjectFilter( ListCollector filter) {

		if( objects == null) return;

		ArrayList<MLGraphics> collected = new ArrayList<MLGraphics>();
		HashSet selection = null;
		// Collects only MLGraphics instances. The returned count decides whether a selection set
		// is built.
		int nselected = (filter == null) ? 0 : ((ObjectsListFragment)filter).collect( MLGraphics.class, collected);

		// Example: 3 collected objects give a HashSet of those 3. None gives null.
		if( nselected > 0) {
			 selection = new HashSet( nselected);
			 for( MLGraphics obj : collected) {
				 selection.add( obj);
			 }

		}

		// The group keeps this set as its selection, and the nav view is redrawn.
		objects.setSelectionSet( selection);
		navView.invalidate();
	}
}
