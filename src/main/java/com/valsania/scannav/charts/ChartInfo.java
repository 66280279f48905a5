/*
 * Exposes a chart's geometry (a Rect, a Path and a scale) together with its MLChart and name.
 */
package com.valsania.scannav.charts;

import android.graphics.Path;
import android.graphics.Rect;

import com.valsania.scannav.graphics.MLChart;

public interface ChartInfo
{
    Rect getBounds2();
    MLChart getChart();
    String getName();
    Path getPath();
    float getScale();
}
