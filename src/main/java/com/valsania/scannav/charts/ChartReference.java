/*
 * Holds a chart's file path, scale and integer bounds so a chart can be stored as a
 * "path;scale;left top right bottom" string and loaded again later. A reference made by unflatten
 * has no chart until getChart loads it from the path.
 */
package com.valsania.scannav.charts;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valsania.scannav.graphics.MLChart;

import java.util.Locale;

public class ChartReference implements ChartInfo {
	private MLChart	chart;
	private String	path;
	private float	scale;
	private Rect	bounds;

	/**
	 * With null, the scale is 1 and the path and bounds are null. Float bounds are cut to int by
	 * the casts.
	 */
	public ChartReference(MLChart c) {
		chart = c;
		if (chart != null) {
			path = chart.getFilePath();
			chart.getChartName();
			scale = c.getScale();
			RectF r = c.getBounds();
			bounds = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
		} else {
			path = null;
			scale = 1;
			bounds = null;
		}
	}

	/**
	 *
	 * @param chartString Format: &lt;Path&gt;;&lt;Scale&gt;;left,top,right,bottom
	 */
	public static ChartReference unflatten(String chartString, String basePath) {
		ChartReference chartRef = new ChartReference(null);
		boolean success = false;
		// A relative path gets basePath in front of it. A comma decimal such as "1,5" parses as
		// 1.5. Fewer than three fields returns null, and a bad scale throws NumberFormatException.
		String[] elements = chartString.split(";");
		if (elements.length >= 3) {
			chartRef.path = elements[0];
			if (elements[0].startsWith("/"))
				chartRef.path = elements[0];
			else
				chartRef.path = basePath + "/" + elements[0];
			chartRef.scale = Float.parseFloat(elements[1].trim().replace(',', '.'));
			chartRef.bounds = Rect.unflattenFromString(elements[2]);
			success = true;
		}
		return success ? chartRef : null;
	}

	@Override
	public final Rect getBounds2() {
			// Returns a copy so callers cannot change the stored bounds.
			return new Rect(bounds);
	};

	/**
	 * Removes basePath and any leading slashes, e.g. "/sd/charts/a.snmap" with base "/sd/charts"
	 * becomes "a.snmap". Locale.US keeps a dot decimal, and %f prints 0.5 as "0.500000".
	 */
	public String flatten(String basePath) {
		String reference;
		if (bounds == null) {
			throw new RuntimeException("mercatorbounds Null in flatten String");
		}
		reference = path;
		if (basePath != null) {
			if (!basePath.endsWith("/"))
				basePath = basePath + "/";
			if (reference.startsWith(basePath)) {
				reference = reference.substring(basePath.length());
				int p=0;
				while (reference.charAt(p)=='/') p++;
				if (p>0) reference = reference.substring(p);
			}
		}
		String chartString = String.format(Locale.US, "%s;%f;%s", reference, scale, bounds.flattenToString());

		return chartString;
	}

	/**
	 * @return the chart
	 */
	@Override
	public MLChart getChart() {
		// Loaded on demand; a failed load leaves chart null, so the next call tries again.
		if (chart == null && path != null) {
			chart = new MLChart();
			if (!chart.load(path, false)) {
				// Failed loading chart !
				chart = null;
			}
		}
		return chart;
	}

	public void releaseChart() {
		chart = null;
	}

	/**
	 * @return the scale
	 */
	@Override
	public float getScale() {
		return scale;
	}

	/**
	 * @return the path
	 */
	@Override
	public String getName() {
		return path;
	}

	/**
	 * @see com.valsania.scannav.charts.ChartInfo#getPath()
	 */
	@Override
	public Path getPath() {
		// Does not load the chart; the result is null until getChart has succeeded.
		if (chart != null) {
			return chart.getPath();
		}
		return null;
	}
}
