package com.valsania.scannav.charts;

import android.net.Uri;

/* package */ class DownloadEntry {
    /**
     * One tracked download: the pack and chart entry it belongs to, its URI and the MIME type
     * that chooses its installer.
     */
    final ChartDownloadManager owner;
    ChartPack pack;
    ChartEntry source;
    Uri uri;
    String mimeType;
    long downloadId;

    DownloadEntry(ChartDownloadManager mgr, ChartPack pack, ChartEntry entry, Uri uri, String mimeType) {
        owner = mgr;
        this.pack = pack;
        source = entry;
        this.uri = uri;
        this.mimeType = mimeType;
        downloadId = 0;
    }

    /**
     * For example, display name "Coast" and file "a.kap" give "Coast/a.kap".
     */
    String getPath() {
        return pack.getDisplayName() + "/" + source.fileName;
    }
}
