/*
 * Reads the map scale from the matrix's first column only, ignoring translation and the y column.
 */
package graphics.util.scale;

import android.graphics.Matrix;

/**
 * Scale of a map matrix, whatever its rotation.
 */
public final class MapScale {
	private MapScale() {
	}

	/**
	 * Screen pixels per projected metre: the length of the unit x vector once mapped, so a matrix
	 * scaled by 2 and turned 90 degrees still gives 2.
	 */
	public static float getScale(final Matrix m) {
		final float[] v = new float[9];
		m.getValues(v);
		// Unequal x and y scaling or shear would not show here, since only the mapped x axis is
		// measured.
		return (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X]
				+ v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
	}
}
