package com.valsania.scannav.charts;

import java.util.Comparator;

class ScaleComparator implements Comparator {
	private float scale = 1.0f;

	ScaleComparator(float scale) {
		this.scale = scale;
	}

	public int compare(Object c1, Object c2) {
		ChartInfo mlc1 = (ChartInfo) c1;
		ChartInfo mlc2 = (ChartInfo) c2;
		float scale1 = mlc1.getScale();
		float scale2 = mlc2.getScale();
		if (scale1 == scale2)
			return 0;
		// The distance is a ratio that is never below 1. With a target of 1000, both 500 and 2000
		// give 2.
		float d1 = scale1 > scale ? scale1 / scale : scale / scale1;
		float d2 = scale2 > scale ? scale2 / scale : scale / scale2;
		// The scale closest to the target sorts first; equally distant scales compare equal.
		return Float.compare(d1, d2);
	}
}
