/*
 * Paint preset with antialiasing and bitmap filtering turned on at creation.
 */
package com.valsania.scannav.graphics;

import android.graphics.Paint;

final class AntiAliasPaint extends Paint {
	AntiAliasPaint() {
		super();
		setAntiAlias(true);
		setFilterBitmap(true);
	}
}
