package com.valsania.scannav.graphics;

import android.graphics.drawable.Drawable;

/**
 * Anchor settings for one icon name. drawable stays null until loadIcon succeeds.
 */
class IconEntry {
	final IconRegistry owner;
	Drawable drawable = null;

	IconAlignment align = IconAlignment.CENTERED;
	int offsetX = 0;
	int offsetY = 0;
	String name;

	IconEntry(final IconRegistry creator, final String name) {
		this.owner = creator;
		this.name = name;
	}

	IconEntry(final IconRegistry creator, final String name1,
			final IconAlignment align1, final int offsetX1, final int offsetY1) {
		this.owner = creator;

		name = name1;
		align = align1;
		offsetX = offsetX1;
		offsetY = offsetY1;
	}
}
