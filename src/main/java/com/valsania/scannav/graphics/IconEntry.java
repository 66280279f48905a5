/*
 * Icon record for one name in an IconRegistry.
 */
package com.valsania.scannav.graphics;

import android.graphics.drawable.Drawable;

class IconEntry {
	final IconRegistry owner;
	/**
	 * Null until loadIcon succeeds, and set back to null by createScaled.
	 */
	Drawable drawable = null;

	IconAlignment align = IconAlignment.CENTERED;
	/**
	 * Offsets in unscaled pixels, used by loadIcon only when align is OFFSET.
	 */
	int offsetX = 0;
	int offsetY = 0;
	String name;

	IconEntry(final IconRegistry registry, final String name) {
		this.owner = registry;
		this.name = name;
	}

	IconEntry(final IconRegistry registry, final String name,
			final IconAlignment align, final int offsetX, final int offsetY) {
		this.owner = registry;

		this.name = name;
		this.align = align;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
