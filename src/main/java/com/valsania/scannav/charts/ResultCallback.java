/*
 * Callback that is handed a ChartManager through onResult.
 */
package com.valsania.scannav.charts;

public interface ResultCallback
{
    void onResult(ChartManager manager);
}
