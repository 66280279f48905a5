/*
 * LruCache of bitmaps sized in bytes, where a cache miss never builds a value.
 */
package com.valsania.scannav.graphics;

import android.graphics.Bitmap;

final class BitmapCache extends android.support.v4.util.LruCache {
	BitmapCache(final int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(final Object key, final Object obj) {
		// Cost is the bitmap's byte count, so maxSize is a byte budget.
		return MLDisposableBitmap.byteCount((Bitmap) obj);
	}

	@Override
	protected Object create(final Object key) {
		return null;
	}

	@Override
	protected void entryRemoved(final boolean isEvicted, final Object key,
			final Object oldValue, final Object newValue) {
		// Recycles a bitmap on eviction, removal or replacement while holding that bitmap's own
		// lock.
		Bitmap old = (Bitmap) oldValue;

		if (old != null) {
			synchronized (old) {
				old.recycle();
			}
		}
	}
}
