/*
 * Callback that ChartDownloadManager calls synchronously after its download state changes.
 */
package com.valsania.scannav.charts;

public interface DownloadListener
{
    void onDownloadChanged();
}
