/*
 * Where an icon's anchor point sits relative to its bitmap.
 */
package com.valsania.scannav.graphics;

enum IconAlignment {

	CENTERED, TOPLEFT, BOTTOMLEFT, OFFSET

}
