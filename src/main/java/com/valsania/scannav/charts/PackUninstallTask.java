/*
 * Runs an uninstall in two phases. The background step cancels the pack's downloads, then deletes
 * its files. Back on the UI thread the pack's downloading flag is cleared and its counters are
 * reset, the manager notifies its listeners, and the list reloads. A non-null listener must be a
 * ChartsListFragment, because onPostExecute casts it to that class. A null listener only skips the
 * reload.
 */
package com.valsania.scannav.charts;

import android.os.AsyncTask;

/**
 * Cancels a pack's downloads and deletes its files off the UI thread. The pack is then reset and
 * listeners are refreshed on the UI thread.
 */
class PackUninstallTask extends AsyncTask<Void, Void, PackInfo> {
    final ChartDownloadManager owner;
    final ChartPack pack;
    final ChartsListener listener;

    PackUninstallTask(ChartDownloadManager mgr, ChartPack pack, ChartsListener lis) {
        owner = mgr;
        this.pack = pack;
        listener = lis;
    }

    @Override
    protected PackInfo doInBackground(Void... args) {
        // Both steps run under the downloadEntries lock as one unit.
        synchronized (owner.downloadEntries) {
            ChartDownloadManager.cancelPackDownloads(owner, pack);
            ChartDownloadManager.deletePackFiles(owner, pack);
        }
        return pack;
    }

    @Override
    protected void onPostExecute(PackInfo result) {
        if (pack != null) {
            pack.stopDownloading();
            pack.reset();
        }
        owner.notifyListeners();
        if (listener != null) {
            ((ChartsListFragment) listener).reloadList();
        }
    }
}
