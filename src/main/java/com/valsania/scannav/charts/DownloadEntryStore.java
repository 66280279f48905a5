/*
 * Tracks DownloadEntry objects by download id for a ChartDownloadManager; the concurrent map lets
 * threads look up, add and remove entries without extra locking.
 */
package com.valsania.scannav.charts;

import java.util.concurrent.ConcurrentHashMap;

/*package*/ final class DownloadEntryStore implements ChartStore {
    final ChartDownloadManager owner;

    /**
     * Keys are boxed Long ids; lookups of unknown ids return null.
     */
    ConcurrentHashMap entries;

    DownloadEntryStore(ChartDownloadManager chartDownloadManager, DownloadReceiver downloadReceiver) {
        owner = chartDownloadManager;
        entries = new ConcurrentHashMap();
    }

    public DownloadEntry getEntry(long id) {
        return (DownloadEntry) entries.get(id);
    }

    public DownloadEntry putEntry(long id, DownloadEntry entry) {
        return (DownloadEntry) entries.put(id, entry);
    }

    public DownloadEntry removeEntry(long id) {
        return (DownloadEntry) entries.remove(id);
    }
}
