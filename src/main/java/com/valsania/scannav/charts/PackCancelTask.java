/*
 * Cancels a pack's downloads on a background thread through ChartDownloadManager, then on the UI
 * thread stops and resets the pack. The result must be a ChartPack; any other PackInfo is logged
 * as an internal error.
 */
package com.valsania.scannav.charts;

import android.os.AsyncTask;
import android.util.Log;

class PackCancelTask extends AsyncTask<PackInfo, Void, PackInfo> {
    final ChartDownloadManager owner;

    PackCancelTask(ChartDownloadManager mgr) {
        owner = mgr;
    }

    @Override
    protected PackInfo doInBackground(PackInfo... args) {
        // Only the first argument is used; execute must be given at least one.
        PackInfo info = args[0];
        ChartDownloadManager.cancelPackDownloads(owner, info);
        return info;
    }

    @Override
    protected void onPostExecute(PackInfo result) {
        if (result != null) {
            try {
                ChartPack pack = (ChartPack) result;
                pack.stopDownloading();
                pack.reset();
            } catch (ClassCastException ex) {
                Log.e("download", String.format("CancelPackDownload(%s):logpack Internal error, expected SnMapPack type", result.getId()), ex);
            }
        }
    }
}
