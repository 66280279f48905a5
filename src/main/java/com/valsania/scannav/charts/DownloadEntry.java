package com.valsania.scannav.charts;

import android.net.Uri;

/* package */ class DownloadEntry {
    /**
     * One tracked download: the pack and chart entry it belongs to, its URI and its local
     * destination.
     */
    final ChartDownloadManager owner;
    ChartPack pack;
    ChartEntry source;
    Uri uri;
    String destPath;
    long bytesDownloaded;

    DownloadEntry(ChartDownloadManager mgr, ChartPack pack, ChartEntry entry, Uri uri, String file) {
        owner = mgr;
        this.pack = pack;
        source = entry;
        this.uri = uri;
        destPath = file;
        bytesDownloaded = 0;
    }

    /**
     * For example, display name "Coast" and file "a.kap" give "Coast/a.kap".
     */
    String getPath() {
        return pack.getDisplayName() + "/" + source.fileName;
    }
}
