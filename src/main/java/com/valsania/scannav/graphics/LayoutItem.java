/*
 * Reports a layout resource id; MLWaypoint returns its waypoint row layout.
 */
package com.valsania.scannav.graphics;

public interface LayoutItem {
	public int getLayoutId();
}
