/*
 * Hosts the chart and NMEA settings screen and a set of static path helpers used by other code.
 * The static helpers resolve and cache the base, files, autosave and charts locations and the
 * default layer, creating directories on demand and showing an error message when creation fails.
 * On an instance, the constructor loads current values from the default shared preferences.
 * onCreate inflates the preference XML and then runs onRestoreInstanceState, which binds each
 * preference to this listener, fills in summaries and builds the chart library choices from the
 * charts folder. Clicking the charts folder opens FileDialog, and onActivityResult stores the
 * folder the user picked.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valsania.scannav.widgets.FileDialog;
import com.valsania.scannav.widgets.FixedMultiSelectListPreference;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

/**
 * Handles setup of preferences.
 * 
 */
@TargetApi(8)
public class MLPreferences
	extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener, 
					Preference.OnPreferenceClickListener {
	/**
	 * Cached on the first getAutosavePath call that has an application context, then reused by
	 * later calls.
	 */
	private static String internalFilesPath;
	
	/**
	 * Cached by getDefaultLayer, so a later change to "deflayer" is not read again while this
	 * static stays set.
	 */
	static String defaultLayer;

	/**
	 * Filled by onRestoreInstanceState and matched by identity in the listener callbacks to tell
	 * which setting changed.
	 */
	Preference chartsDirPref = null;
	Preference chartLibListPref = null;
	Preference chartLibPref = null;
	
	Preference wifiPortPref = null;
	Preference useNmeaPref = null;
	Preference nmeaOutPortPref = null;
	
	/**
	 * Mirrors of stored settings, reloaded both in the constructor and in onRestoreInstanceState.
	 */
	boolean useNmea = false;
	
	String nmeaOutPort = "UDP3556";
	
	String wifiPort = "UDP3555";
	
	String chartsDir;
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
	        ScanNavActivity.getAppContext());
	
	
	public MLPreferences() {
		// This fallback is "<base>/Charts" when "pref_chartsdir" is unset, or null when there is
		// no application context.
		chartsDir = getDefaultChartsDir();
		// Update internal fields from persistent settings
		chartsDir = prefs.getString("pref_chartsdir", chartsDir);
		useNmea = prefs.getBoolean("prefloc_usenmea", useNmea);
		wifiPort = prefs.getString("prefloc_wifiport", "UDP3556");
		nmeaOutPort = prefs.getString("prefnmeaout_wifiport", "UDP3556");
	}
	
	/**
	 * apply() updates the in-memory preferences at once and writes them to disk in the background.
	 */
	public static final void applyEditor(SharedPreferences.Editor e) {
		e.apply();
	}

	
	/** 
	 * Get the user-configurable base directory.
	 * Layout of base directory:
	 * 	.	(root)
	 *  Charts/	charts
	 *  files/	user files
	 */
	private static File baseDir;
	/**
	 * When "pref_basedir" is unset, it tries a public "ScanNav" folder, then the parent of the
	 * app's external files dir, then the parent of the internal files dir. When the key is set,
	 * none of those are tried and the stored path is used. The result is cached for the life of
	 * the process.
	 */
	public static final File getBaseDir() {
		if (baseDir == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
		        ScanNavActivity.getAppContext());
			String basePath = prefs.getString("pref_basedir", null);
			if (basePath == null) {
				File root = Environment.getExternalStoragePublicDirectory("ScanNav");
				// Passing true means a failure here shows no message and simply falls through to
				// the app-specific folders.
				if (root != null && mkdirsOrReport(root, true)) {
					baseDir = root;
				} else {
					Context ctx = ScanNavActivity.getAppContext();
					if (ctx != null) {
						File path = ctx.getExternalFilesDir(null);
						// The parent of getExternalFilesDir(null) is the app's package folder, so
						// getFilesDir(false) later resolves back to that same standard "files"
						// folder.
						if (path == null || path.getParentFile() == null) {
							Log.e("MLPrefs", "Warning: getExternalFilesDir returns null!. Trying GetFilesDir");
							path = ctx.getFilesDir();
							if (path == null) Log.e("MLPrefs", "Warning: getFilesDir returns null!");
						}
						if (path != null) {
							baseDir = path.getParentFile();
						}
					}
				}
			}
			// No base dir found yet; fall back to the configured path.
			if (baseDir == null) baseDir = new File(basePath);
			basePath = baseDir.getAbsolutePath();
		}
		// Always verify the dir actually exists.
		ensureDirectory(baseDir);
		return baseDir;
	}
	
	private static File filesDir;
	/**
	 * The flag lets callers get the path without creating the folder or risking an error message.
	 */
	public static final File getFilesDir(boolean ensureDirectory) {
		if (filesDir == null) filesDir = new File(getBaseDir(), "files");
		if (ensureDirectory) ensureDirectory(filesDir);
		return filesDir;
	}
	public static final String getFilesDirPath(boolean ensureDirectory) {
		return getFilesDir(ensureDirectory).getAbsolutePath();
	}
	
	/**
	 * Uses internal storage rather than the base dir, so the autosave location does not depend on
	 * the user's base dir setting. If there is no context, the cache stays unset and the next call
	 * tries again.
	 */
	public static final String getAutosavePath(boolean debug) {
		if (internalFilesPath == null) {
			final Context appContext = ScanNavActivity.getAppContext();
			if (appContext != null) {
				internalFilesPath = appContext.getFilesDir().getAbsolutePath();
			}
		}
		return internalFilesPath + "/autosave.bin";
	}
	
	public static final String getDefaultChartsDir() {
		if (ScanNavActivity.getAppContext() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScanNavActivity.getAppContext());
			// The default argument calls getBaseDir every time, even when the key is stored, so
			// the base dir is checked or created on each call.
			return prefs.getString("pref_chartsdir", new File(getBaseDir(), "Charts").getAbsolutePath());
		}
		else
		return null;
	}

	public static final String getDefaultLayer() { 
		if(defaultLayer!=null)
			return defaultLayer;

		final Context ctx = ScanNavActivity.getAppContext();
		// Returns "" without caching, so a later call that has a context can still read the stored
		// value.
		if (ctx == null) return "";
		defaultLayer = PreferenceManager.getDefaultSharedPreferences(ctx).getString("deflayer", "");
	
		return defaultLayer ;
	}

	
	private static boolean ensureDirectory(File dir) {
		return mkdirsOrReport(dir, false);
	}
	
	/**
	 * Returns true if the folder exists or was created, and false for null. Only a failed
	 * creation, with dontComplain false, shows an error message followed by the path.
	 */
	private static boolean mkdirsOrReport(File dir, boolean dontComplain) {
		if (dir == null) {
			return false;
		}
		boolean result = (dir.isDirectory() ||
    			dir.mkdirs());
    	if (!result && !dontComplain) {
    		Context ctx = ScanNavActivity.getAppContext();
    		if (ctx != null) {
    			ScanNavActivity.showTitledMessage((ctx.getText(R.string.err_createfolder) + " " + dir.getPath()).toString(), "Error");
    		}
    	}
    	return result;
	}
	
	/* Handles the file browse selection */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		
		
		super.onActivityResult(requestCode, resultCode, data);

		// Registers again as the foreground activity, since onPause cleared it when FileDialog
		// opened.
		ScanNavActivity.setForegroundActivity(this);

		switch (requestCode) {

			/*
			 * Doing the selection.
			 */
			case 1:
				final String filePath = data != null ? data.getStringExtra("RESULT_PATH") : null;
				System.out.println("Browsed... " + filePath);
				// If not empty, takes the value as the default chart folder
				if(filePath != null){
				   // A folder is accepted only if it exists or can be created; otherwise an error
				   // is shown and the old value stays.
				   if (ensureDirectory(new File(filePath))) {
					   chartsDir = filePath;
					   chartsDirPref.setSummary(chartsDir);
					   // saves the modifications
					   SharedPreferences.Editor editor = prefs.edit();
					   editor.putString("pref_chartsdir",  chartsDir);
							applyEditor(editor);
				   }
				   
					
					
				}
				
				break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Called directly, with a bundle that may be null, because the method performs setup and
		// never reads the bundle.
		onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		ScanNavActivity.clearForegroundActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		ScanNavActivity.clearForegroundActivity(this);
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object selection) {
		// Returning true at the end lets the framework store the new value after these fields and
		// summaries are updated.
		if (pref == wifiPortPref) {
				wifiPort = selection.toString();
				wifiPortPref.setSummary(wifiPort);
		} else if (pref == useNmeaPref){
			if(selection instanceof Boolean)
				useNmea = ((Boolean)selection);

			// The wifi port can be edited only while NMEA input is switched on.
			if(wifiPortPref!=null) 
				wifiPortPref.setEnabled(useNmea);
		}
		else if (pref == nmeaOutPortPref) {
			nmeaOutPort = selection.toString();
			nmeaOutPortPref.setSummary(nmeaOutPort);
		}
		else if (pref == chartLibListPref){

			// Gets selected chart libraries list
			FixedMultiSelectListPreference chartLibListPreference = ((FixedMultiSelectListPreference) pref);
			String sdet = selection.toString();

			chartLibListPreference.setSummary(sdet);
			// The multi-select preference supplies a Set<String>, and its toString gives a summary
			// such as "[A, B]".
			chartLibListPreference.setSelectedValues((Set<String>) selection);

			chartLibListPref.setSummary(sdet);
		}
		else if (pref == chartLibPref){

			// Gets selected chart library
			String sdet = selection.toString();			
			
			chartLibPref.setSummary(sdet);

		}
		return true;
		
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref == chartsDirPref) {
			final Intent spi = new Intent(getBaseContext(), FileDialog.class);
			spi.putExtra("TITLE", "Bibliothèque de cartes");
			spi.putExtra("START_PATH", chartsDir);
			spi.putExtra("SELECTION_MODE", 0);
			spi.putExtra("CAN_SELECT_DIR", true);
			spi.putExtra("FORMAT_FILTER", new String[] {});
			spi.putExtra("SHORTCUT_SUBDIR", "Charts");
			spi.putExtra("INCLUDE_DOWNLOADS", false);
			// Request code 1 matches the only case handled in onActivityResult.
			startActivityForResult(spi, 1);
		}
		// Returning false means the click is not reported as handled, so the default handling
		// still runs.
		return false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		
		chartsDirPref = findPreference("pref_chartsdir");
		if (chartsDirPref != null) {
			chartsDirPref.setSummary(chartsDir);
			chartsDirPref.setOnPreferenceChangeListener(this);
			chartsDirPref.setOnPreferenceClickListener(this);
		}
		
		// Reloaded here so the enabled state and summaries below match what is stored.
		useNmea = prefs.getBoolean("prefloc_usenmea", useNmea);
		wifiPort = prefs.getString("prefloc_wifiport", "UDP3555");
		useNmeaPref = findPreference("prefloc_usenmea");
		if (useNmeaPref != null) {			
			useNmeaPref.setOnPreferenceChangeListener(this);
		}
		wifiPortPref = findPreference("prefloc_wifiport");
		if (wifiPortPref != null) {			
			wifiPortPref.setOnPreferenceChangeListener(this);
			
			wifiPortPref.setEnabled(useNmea);
			wifiPortPref.setSummary(wifiPort);
		}			
		
		nmeaOutPortPref = findPreference("prefnmeaout_wifiport");
		if (nmeaOutPortPref != null) {			
			nmeaOutPortPref.setOnPreferenceChangeListener(this);
			nmeaOutPortPref.setSummary(nmeaOutPort);
		}			

		
		
		chartLibListPref = findPreference("pref_chartliblist");
		chartLibPref = findPreference("pref_chartlib");
		
		if (chartLibListPref != null){
			chartLibListPref.setOnPreferenceChangeListener(this);
			
			// Gets selected chart libraries list
			Set<String> selections = prefs.getStringSet("pref_chartliblist", null);
			if(selections != null){
			
				chartLibListPref.setSummary(selections.toString()); 
			}
		}
			
		if (chartLibPref != null){
			chartLibPref.setOnPreferenceChangeListener(this);
			
			// Gets selected chart library
			String sdet = prefs.getString("pref_chartlib", null);			
			if(sdet != null){
				chartLibPref.setSummary(sdet);
			}
		}
		FixedMultiSelectListPreference chartLibListPreference = (FixedMultiSelectListPreference) findPreference("pref_chartliblist");
		ListPreference chartLibPreference = (ListPreference) findPreference("pref_chartlib");
		
		if(chartLibListPreference != null || chartLibPreference != null) {
			
	    	PreferencesDirectoryFilter directoryFilter = new PreferencesDirectoryFilter(this);

			// Lists the stored charts folder from getDefaultChartsDir, not the chartsDir field.
			File file = new File(MLPreferences.getDefaultChartsDir());
			
			// Only the entries accepted by the filter become choices, and their plain names are
			// used.
			File[] files = file.listFiles(directoryFilter);
			// listFiles returns null when the path is not a readable directory; the choices are
			// then left as they were.
			if(files != null) {
				int count = files.length;
				CharSequence[] entries = new CharSequence[count];
				for (int i = 0; i < count; i++) {
					entries[i] = files[i].getName();
				}
				// Natural String order is case-sensitive, so "Zeta" sorts before "alpha". The same
				// array is used for labels and values, so the stored value is the folder name.
				Arrays.sort(entries);
				if(chartLibListPreference != null) {
					chartLibListPreference.setChoiceEntries(entries);
					chartLibListPreference.setChoiceValues(entries);
				}

				if(chartLibPreference != null) {
					chartLibPreference.setEntries(entries);
					chartLibPreference.setEntryValues(entries);
				}
			}
			
		}
		

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the clearing in onPause and onDestroy, so the registration lasts only while
		// this screen is visible.
		ScanNavActivity.setForegroundActivity(this);
	}
	
	
}
