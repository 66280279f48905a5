/*
 * Applies preference changes to bitmap drawing: the antialias key updates MLDisposableBitmap's
 * antialias setting, and the memory-cache key resizes the shared bitmap cache.
 */
package com.valsania.scannav.graphics;

import android.content.SharedPreferences;
import android.util.Log;

import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.ScanNavActivity;

class PreferenceChangeListener implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		if (key.equals("pref_antialias")) {
			MLDisposableBitmap.setAntialias(sharedPreferences.getBoolean(
					"pref_antialias", true));
		}

		if (key.equals("pref_memorycache")) {
			try {
				MLDisposableBitmap.memoryCacheMb = sharedPreferences.getInt(
						"pref_memorycache",
						MLDisposableBitmap.memoryCacheMb);

			} catch (final Exception e) {
				// A stored value that getInt cannot read resets the setting to 25 MB and rewrites
				// it as an int.
				MLDisposableBitmap.memoryCacheMb = 25;

				final SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.remove("pref_memorycache");
				editor.putInt("pref_memorycache",
						MLDisposableBitmap.memoryCacheMb);
				MLPreferences.applyEditor(editor);
			}

			// Clamps the cache size to at least 1 MB.
			if (MLDisposableBitmap.memoryCacheMb < 1) {
				MLDisposableBitmap.memoryCacheMb = 1;
			}

			final String message = "MEMORYCACHE set to "
					+ Integer.toString(MLDisposableBitmap.memoryCacheMb);

			ScanNavActivity.showToast(message);
			Log.d("MLDebug", message);
			// trimToSize(-1) evicts everything, so entryRemoved recycles each old bitmap before
			// the cache is replaced; 25 MB gives 26214400 bytes.
			MLDisposableBitmap.bitmapCache.trimToSize(-1);
			MLDisposableBitmap.bitmapCache = new BitmapCache(
					MLDisposableBitmap.memoryCacheMb * 1024 * 1024);
		}
	}
}
