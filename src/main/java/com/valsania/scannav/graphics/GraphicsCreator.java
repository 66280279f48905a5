/*
 * Parcelable.Creator that rebuilds MLGraphics instances through their Parcel constructor and
 * allocates typed arrays for them.
 */
package com.valsania.scannav.graphics;

import android.os.Parcel;
import android.os.Parcelable;

final class GraphicsCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(final Parcel source) {
		return new MLGraphics(source);
	}

	@Override
	public Object[] newArray(final int size) {
		return new MLGraphics[size];
	}
}
