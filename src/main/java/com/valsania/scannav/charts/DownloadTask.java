/*
 * Runs a pack download request off the UI thread. It stores the system DownloadManager in the
 * controller, syncs existing downloads, and builds the pack URI from stored preferences. It then
 * starts each chart of the first pack whose id equals the DL code. Nothing is requested when the
 * download service or pack list is missing.
 */
package com.valsania.scannav.charts;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.valsania.scannav.ScanNavActivity;

import java.util.ArrayList;

class DownloadTask extends AsyncTask<Void, Void, Void> {
   final ChartDownloadManager controller;
   final String dlCode;

   DownloadTask(ChartDownloadManager manager,
         String packCode) {
      this.controller = manager;
      this.dlCode = packCode;
   }

   @Override
   protected Void doInBackground(Void... params) {
      if (this.controller == null) {
         throw new NullPointerException();
      }

      Context context = ScanNavActivity.getCurrentActivity();
      this.controller.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      if (this.controller.downloadManager == null || this.controller.packs == null) {
         return null;
      }

      controller.syncDownloads();

      final String productId = PreferenceManager.getDefaultSharedPreferences(context).getString("lic_codeproduit", "");
      final String dlFormat = "zip";

      String downloadSite = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_chartserver", "https://downloads.example") + "/PacksRaster/DLPacks-ANV.php?productid=";

      // Example: product ABC and code P1 append
      // /PacksRaster/DLPacks-ANV.php?productid=ABC&DL=P1&FORMAT=zip to the chart server setting;
      // every chart is started with this one URI.
      String uriString = downloadSite +
         productId + "&DL=" + dlCode + "&FORMAT=" + dlFormat;

      /* Find the pack that matches this DLCODE */
      ChartPack pack;
      ArrayList charts;
      // chartIndex is declared outside the pack loop but the loop breaks after the first matching
      // pack, so that pack's charts start at index 0.
      for (int i = 0, chartIndex = 0 ; i < this.controller.packs.getPackCount(); i++) {
         pack = this.controller.packs.getPack(i);
         charts = pack.getCharts();
         if (this.dlCode.equals(pack.getId()) && charts != null && !charts.isEmpty()) {
            pack.reset();
            int started = 0;
            // Starting stops early once the pack reports it is downloading; the reset just before
            // clears the pack's counters, failed map and completed flag.
            for ( ; chartIndex < charts.size() && !pack.isDownloading() ; chartIndex++) {
               ChartEntry chart = (ChartEntry)charts.get(chartIndex);
               if (this.controller.startDownload(pack, chart, uriString)) {
                  started++;
                  // started counts only calls that returned true, so five successes sleep after
                  // the second and fourth.
                  if ((started & 1) == 0) {
                     try {
                        Thread.sleep(500); //!< Pause after every second enqueued download
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }
               }
            }
            break;
         }
      }

      return null;
   }

   @Override
   protected void onPostExecute(Void aVoid) {
   }
}
