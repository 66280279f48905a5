/*
 * Empty interface with no members; DownloadEntryStore implements it.
 */
package com.valsania.scannav.charts;

public interface ChartStore {
}
