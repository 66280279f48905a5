/*
 * Singleton holding the screen density and a map scale expressed per metre of screen; setScale
 * divides by dots per metre and getScaleDenominator inverts the result.
 */
package com.valsania.scannav.geo;

import android.util.DisplayMetrics;

public class DisplayScale {
    private static DisplayScale instance = null;
    private double dpi = DisplayMetrics.DENSITY_DEFAULT, dotsPerMetre, density = 1.0, scale = 0.0002;

    private DisplayScale() {
        dotsPerMetre = dpi * 100d / 2.54d;
    }

    public static DisplayScale getInstance() {
        if (instance == null) instance = new DisplayScale();
        return instance;
    }

    // Conversion pixels <--> real units:

    public int getScaleDenominator() {
        // Example: at the default 160 dpi dotsPerMetre is about 6299.2, so setScale(1) gives a
        // denominator of 6299, while the initial scale 0.0002 gives 5000.
        return (int) Math.round(1d / scale);
    }

    public double getDensity() {
        return density;
    }

    public void setDisplayMetrics(DisplayMetrics metrics) {
        dpi = metrics.densityDpi;
        density = metrics.density;
        dotsPerMetre = dpi * 100d / 2.54d;
    }

    public void setScale(double scale) {
        // Scale relative to the display's dot density
        this.scale = scale / dotsPerMetre;
    }
};
