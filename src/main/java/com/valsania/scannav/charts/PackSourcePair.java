/*
 * Pairs a chart pack with one of its chart entries for the given download manager.
 */
package com.valsania.scannav.charts;

class PackSourcePair {
    final ChartDownloadManager owner;
    ChartPack pack;
    ChartEntry source;

    PackSourcePair(ChartDownloadManager mgr, ChartPack pack, ChartEntry chartEntry) {
        owner = mgr;
        this.pack = pack;
        source = chartEntry;
    }
}
