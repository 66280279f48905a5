/*
 * Draws a raster image, stored as a plain file or as a zip entry, at a power-of-two reduced
 * resolution picked from the canvas scale, and keeps the decoded bitmaps in one memory cache
 * shared by every instance. The static block reads the antialias and cache-size preferences,
 * registers a change listener, sizes the cache and loads the native library. draw calls loadBounds
 * to learn the full-resolution size, then loadScaled. loadScaled serves a cached bitmap,
 * downscales a cached finer one, or decodes from storage. Every decode passes through
 * decodeLocked, so decodes run one at a time. The fields width, height, sampleDivisor and
 * scaleMatrix describe the image and the bitmap cached last.
 */
package com.valsania.scannav.graphics;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.ScanNavActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MLDisposableBitmap extends MLGraphics {
	
	/**
	 * Cache size in megabytes. The default of 25 is overridden by the preference and clamped to at
	 * least 1 before the cache is built.
	 */
	static int memoryCacheMb = 25;
	static BitmapCache bitmapCache;
	/**
	 * Shared by all instances. It is null when the antialias preference is off, so bitmaps are
	 * then drawn with no paint.
	 */
	private static Paint antialiasPaint = new SmoothPaint();
	/**
	 * Width and height are full-resolution pixels. A value of -1 means not yet known, and
	 * loadBounds decodes the header only while width is negative.
	 */
	private int width = -1;
	private int height = -1;
	private final String path;
	private final String cacheKeyPrefix;
	private final ZipFile zipFile;
	/**
	 * Divisor of the bitmap this image loaded last: -1 before any load, 0 for full size.
	 * scaleMatrix scales that bitmap back up by it.
	 */
	private int sampleDivisor = -1;
	private Matrix scaleMatrix = new Matrix();

	static PreferenceChangeListener preferenceListener = null;
	
	static {
        preferenceListener = new PreferenceChangeListener();
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(ScanNavActivity.getAppContext());
		if (prefs.getBoolean("pref_antialias", true)) {
			if (antialiasPaint == null)
				antialiasPaint = new SmoothPaint();
		} else {
			antialiasPaint = null;
		}
		
		try {
			// The preference may be stored as a string, which makes getInt throw. The string is
			// then parsed and written back as an int, for example "50" becomes 50.
			memoryCacheMb = prefs.getInt("pref_memorycache", memoryCacheMb);
		} catch (Exception e) {
			memoryCacheMb = 25;
			String mem = prefs.getString("pref_memorycache", "");
			if(mem != null)
				memoryCacheMb = Integer.parseInt(mem );
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove("pref_memorycache");
			ed.putInt("pref_memorycache", memoryCacheMb);
			MLPreferences.applyEditor(ed);
		}
		if(memoryCacheMb < 1)
			memoryCacheMb = 1;
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
		// Converted to bytes: 25 MB gives 26214400.
		bitmapCache = new BitmapCache(memoryCacheMb * 1024 * 1024);
		System.loadLibrary("scannav-jni");
	}

	MLDisposableBitmap(ZipFile zipFile, String path) {
		this.zipFile = zipFile;
		this.path = path;
		// The archive name's hash (the path's when there is no archive) prefixes the entry path, so
		// equal paths in different archives get different cache keys.
		this.cacheKeyPrefix = Integer.toString((zipFile == null ? path : zipFile.getName()).hashCode()) + path; 
	}
	/**
	 * Memory held by a bitmap, for example 100 rows of 400 bytes gives 40000.
	 */
	static int byteCount(Bitmap b) {
		return b.getHeight() * b.getRowBytes();
	}

	static Boolean decodeLock = false;

	/**
	 * Reads the whole stream into a buffer sized by available(). After a short read it logs a
	 * warning and decodes only the bytes actually read.
	 */
	private static Bitmap decodeStream(InputStream is,
			Options opts) throws IOException {
		byte[] data;
		int size = is.available();

		data = new byte[size];
		int read = 0;
		int nread = 0;
		while (nread < size) {
			read = is.read(data, nread, size - nread);
			if (read <= 0)
				break;
			nread += read;
		}

		if (nread != size)
			Log.w("ReadBitmap", String.format(
					"Warning: fsize=%d, nread=%d", size, nread));
		int offset =0;
		// Encrypted data starts with "COD"
		if (data[0] == 'C' && data[1] == 'O' && data[2] == 'D')
			offset = Decrypt(data);
		// Decoding starts at the offset Decrypt returned, so the bytes before it are skipped.
		// Unprefixed data starts at 0.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, nread-offset, opts);
		// A bounds-only decode always returns null, so only a failed pixel decode is logged.
		if (bitmap == null && !opts.inJustDecodeBounds)
			Log.w("ReadBitmap", String.format(
					"Error reading bitmap: offset=%d, fsize=%d, nread=%d",offset,size, nread));

		return bitmap;
	}
	
	private String cacheKey(int divisor)
	{
		// The key is the archive-specific prefix plus the divisor, for example prefix "-1234a.png"
		// and divisor 4 give "-1234a.png4".
		return cacheKeyPrefix + Integer.toString(divisor);
	}

	private void putCache(Bitmap btm, int sampleDivisor)
	{
		// A null bitmap removes the entry for that divisor instead of storing it.
		if (btm == null)
			bitmapCache.remove(cacheKey(sampleDivisor));
		else
			bitmapCache.put(cacheKey(sampleDivisor), btm);
	}
	
	private Bitmap loadScaled(int desiredDivisor)
	{

		// Try from cache
		Bitmap b = (Bitmap) bitmapCache.get(cacheKey(desiredDivisor));
		// On a miss it falls back to the finer bitmap this image loaded last, if that bitmap's
		// divisor is smaller than the one wanted.
		if (b == null && sampleDivisor < desiredDivisor && sampleDivisor >= 0)
			b = (Bitmap) bitmapCache.get(cacheKey(sampleDivisor));
		// A hit is used only when this image's last divisor is known and not coarser than the one
		// wanted. Otherwise the bitmap is decoded again from storage.
		if (b != null && sampleDivisor <= desiredDivisor && sampleDivisor >= 0) {
			if (desiredDivisor <= sampleDivisor)
				return b;

			// Downscale larger bitmap to the desired size and put in the cache
			int newwidth = Math.round((float) this.width / desiredDivisor);
			int newheight = Math.round((float) this.height / desiredDivisor);
			// Below 10 pixels the finer bitmap is returned unchanged, and sampleDivisor still
			// matches it.
			if (newwidth < 10 || newheight < 10)
				return b;

			try {
				b = Bitmap.createScaledBitmap(b, newwidth, newheight, true);
				putCache(b, desiredDivisor);
				this.sampleDivisor = desiredDivisor;
				this.scaleMatrix = new Matrix();
				this.scaleMatrix.postScale(sampleDivisor, sampleDivisor);
			} catch (OutOfMemoryError e) {
				Log.d("OutofMem",
						String
								.format(
										"*** Out of Memory in downscaling Bitmap(%s, curdiv=%d => div=%d) newwidth=%d, newheight=%d",
										this.path, sampleDivisor,
										desiredDivisor, newwidth, newheight));
				// After an allocation failure, b still holds the finer bitmap and sampleDivisor is
				// unchanged, so the caller draws that one. The trim only frees memory.
				bitmapCache.trimToSize(-1);
			}
			return b;
		}

		// Load the bitmap from file, subsampled to the requested size.
		b = null;
		// Rounds down to even: 5 becomes 4, 3 becomes 2, and 1 becomes 0, which is full size.
		desiredDivisor = (desiredDivisor / 2) * 2;
		int actualDivisor = desiredDivisor;
		int sampleSize = desiredDivisor;

		// Drops the cached bitmap of the previous divisor before the new one is decoded.
		putCache(null, sampleDivisor);
		InputStream instream = null;
		try {

			if (zipFile != null) {
				ZipEntry entry = null;

				int div = desiredDivisor;
				div = (div / 2) * 2;

				// get nearest reduced layer
				int ddiv = 1;
				// Looks for the coarsest stored reduced layer, then subsamples it for the rest.
				// For 8 it tries reduced\8, reduced\4 (sample 2), then reduced\2 (sample 4). A hit
				// at reduced\4 gives div 4*2 = 8 and inSampleSize 2. If no layer exists, div ends
				// at 1 and the original entry is subsampled by 8.
				while (div > 1) {
					entry = zipFile.getEntry(String.format("reduced\\%d\\%s",
							div, this.path));
					if (entry != null) {
						div *= ddiv;
						break;
					}
					div = div / 2;
					ddiv *= 2;
				}
				// The effective divisor is left in actualDivisor. With no reduced layer it is 1,
				// which triggers the warning below.
				actualDivisor = div;
				sampleSize = ddiv;

				if (entry == null)
					entry = zipFile.getEntry(path);
				instream = zipFile.getInputStream(entry);
			} else {
				File file = new File(path);
				instream = new FileInputStream(file);
				actualDivisor = desiredDivisor;
			}

			Options decodeoptions = new Options();
			decodeoptions.inJustDecodeBounds = false;
			decodeoptions.inSampleSize = sampleSize;
			try {
				b = decodeLocked(instream, null, decodeoptions);
			} catch (OutOfMemoryError e) {
				Log.d("OutofMem", String.format(
						"*** Out of Memory in Loading Bitmap(%s, div=%d samplediv=%d)",
						this.path, actualDivisor, decodeoptions.inSampleSize));
				Log.d("CacheDebug", "*** evictAll ***");
				bitmapCache.trimToSize(-1);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
				}
				instream = null;
			}
		}
		// Only logs the mismatch. The bitmap is still cached and drawn under desiredDivisor.
		if (desiredDivisor != actualDivisor)
			Log.w(
					"MLERROR",
					String.format(
							"WARNING: LoadSampledImage(%s), div=%d, asked for %d",
							this.path, actualDivisor, desiredDivisor));

		if (b != null) {
			this.sampleDivisor = desiredDivisor;
			this.scaleMatrix = new Matrix();
			this.scaleMatrix.postScale(sampleDivisor, sampleDivisor);

			putCache(b, sampleDivisor);
			// The full size is derived from the first decoded bitmap when it is unknown: 500x300
			// at divisor 8 gives 4000x2400. At divisor 0 it is taken as is.
			if (width * height == 0)
			{
				width = b.getWidth();
				height = b.getHeight();
				if (this.sampleDivisor > 0)
				{
					width *= this.sampleDivisor;
					height *= this.sampleDivisor;
				}
			}
		}
		return b;
	}
	
    /**
     * Returns true once width is non-negative, including after setSize. Otherwise it decodes only
     * the header. A failed decode leaves outWidth at -1, so it returns false and retries on the
     * next call.
     */
    private boolean loadBounds()
    {
    	if (width >= 0)
			return true;

		InputStream instream = null;
		try {

            if(zipFile != null) {
                ZipEntry entry = zipFile.getEntry(path);
                instream = zipFile.getInputStream(entry);
            }
            else
            {
                File file = new File(path);
                instream = new FileInputStream(file);
            }

			Options options = new Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 1;
			
			decodeLocked(instream, null, options);
			width = options.outWidth;
	    	height = options.outHeight;
	    	if (width < 0 || height < 0)
	    		return false;
	    	return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if ( instream != null ) {
	        	try {
	        		instream.close();
	        	} catch ( IOException e ) {}
	        	instream = null;
	        }
		}
    	return false;
    }
	
    /**
     * All decodes synchronize on the one static decodeLock object, so only one decode runs at a
     * time across all instances.
     */
    private static Bitmap decodeLocked(InputStream instream,
			Rect rawRect, Options options) throws IOException
	{
		synchronized (decodeLock) {
			return decodeStream(instream, options);
		}
	}
	
	/**
	 * Affects every instance at once, because the paint is static. The next draw uses the new
	 * setting.
	 */
	static void setAntialias(boolean isChecked) {
		if (isChecked) {
			if (antialiasPaint == null)
				antialiasPaint = new SmoothPaint();
		} else {
			antialiasPaint = null;
		}

	}
	/**
	 * Native. Its result is used as the offset where decodable data starts in the buffer.
	 */
	static native int Decrypt(byte[] buffer);
	
	@Override
	public void draw(Canvas g) {
		if (!loadBounds())
			return;

		g.save();
		g.concat(getMatrix());
		// Moves the image up by its height, so it spans y from -height to 0, matching getBounds.
		g.translate(0, -height);

		Matrix mat = g.getMatrix();
		// Nothing to draw outside the clip area
		if (!RectF.intersects(new RectF(g.getClipBounds()), new RectF(0, 0, width, height))) {
			g.restore();
			return;
		}
		// Generate sample divisor aligned to the nearest power of 2 according
		// to the scale factor
		int desiredDivisor = (int) Math.pow(2, (int) Math.round(Math
				.log((1 / mat.mapRadius(1))) / Math.log(2)));

		// 1 and 0 both mean full size, so they share cache key 0 and skip scaleMatrix.
		if (desiredDivisor == 1)
			desiredDivisor = 0;
		Bitmap scaled = loadScaled(desiredDivisor);

		// A failed load may have cleared the cache after running out of memory, so one retry is
		// made.
		if (scaled == null)
			scaled = loadScaled(desiredDivisor);
		if (scaled != null)
			synchronized (scaled) {
				if (scaled.isRecycled() == false) {
					// A reduced bitmap is scaled up by its divisor so that it covers the
					// full-resolution area.
					if (this.sampleDivisor > 0) {
						g.save();
						g.concat(scaleMatrix);
						g.drawBitmap(scaled, 0f, 0f, antialiasPaint);
						g.restore();
					} else {
						g.drawBitmap(scaled, 0f, 0f, antialiasPaint);
					}
				}
			}

		g.restore();
	}

	@Override
	public RectF getBounds()
	{
		if (loadBounds() == false)
			return null;
		// Same area that draw fills, mapped by this object's matrix. It is null while the size is
		// unknown.
		RectF mbounds = new RectF(0, -height, width, 0);
		Matrix mat = getMatrix();
		if (mat != null)
			mat.mapRect(mbounds);
		return mbounds;
	}

	/**
	 * Setting width to 0 or more ahead of time makes loadBounds skip the header decode.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
