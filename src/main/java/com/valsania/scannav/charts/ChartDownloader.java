/*
 * Links the Android DownloadManager with a chart registry. enqueue submits one chart download and
 * files its entry under the id the manager returns. processDownloads later scans the manager's
 * rows, hands finished downloads to a ChartInstallerThread, and retries or records failed ones.
 * Adding and removing registry entries happen under the registry's lock, and this object guards
 * the worker field. After release, manager and registry are null and both entry points return at
 * once.
 */
package com.valsania.scannav.charts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.util.Log;

import app.text.Strings;

import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.ScanNavActivity;

import java.io.Closeable;

@TargetApi(11)
class ChartDownloader implements Closeable {
   private ChartInstallerThread worker = null;
   private DownloadManager downloadManager = null;
   private ChartStore registry = null;

   ChartDownloader(DownloadManager downloadManager,
         ChartStore downloadRegistry) {
      this.downloadManager = downloadManager;
      this.registry = downloadRegistry;
   }

   /**
    * Interrupts the worker only while it is alive and drops the reference; then clears manager and
    * registry outside the lock, which turns later enqueue and scan calls into no-ops.
    */
   private void release() {
      synchronized (this) {
         if (worker != null && worker.isAlive()) {
            worker.interrupt();
            worker = null;
         }
      }
      this.downloadManager = null;
      this.registry = null;
   }

   /**
    * Does nothing after release or while the pack is downloading. The id returned by the download
    * manager is stored in downloadId and used as the registry key, which is how
    * processDownloads finds this entry again.
    */
   final void enqueue(final
         DownloadEntry downloadEntry) {

      if (this.downloadManager == null || this.registry == null) {
         return;
      }

      synchronized (this.registry) {
         if (!downloadEntry.pack.isDownloading()) {
            String mlbFileName = downloadEntry.source.fileName;

            DownloadManager.Request request = new DownloadManager.Request(downloadEntry.uri);
            request.setMimeType(downloadEntry.mimeType);
            request.setTitle(downloadEntry.getPath());

            downloadEntry.downloadId = this.downloadManager.enqueue(request);

            // Each enqueue adds one active download to the pack; a retry in processDownloads first
            // calls releaseActive, so the re-enqueue does not count twice.
            downloadEntry.pack.incrementActive();
            downloadEntry.source.status = 1;
            downloadEntry.source.attempts = 0;

            ((DownloadEntryStore) this.registry).putEntry(downloadEntry.downloadId, downloadEntry);
         }
      }
   }

   /**
    * Keeps the current worker while it is alive; otherwise it builds and starts a new thread,
    * since a finished Thread cannot be started again.
    */
   private synchronized void startWorker() {
      if (worker == null || !worker.isAlive()) {
         worker = new ChartInstallerThread(this);
         worker.start();
      }
   }

   /**
    * Runs an unfiltered query and matches each row to a registry entry by download id; rows with
    * no entry are only logged. Nothing is scanned without a default charts folder.
    */
   static void processDownloads(final
         ChartDownloader downloader) {
      int status, reason;
      long downloadId;
      String chartName, fileName;
      DownloadEntry downloadEntry;

      if (downloader.downloadManager == null ||
            downloader.registry == null) {
         return;
      }

      String snmapRootDir = MLPreferences.getDefaultChartsDir();
      if (snmapRootDir == null || snmapRootDir.isEmpty()) {
         return;
      }

      DownloadManager.Query query = new DownloadManager.Query();
      Cursor c = downloader.downloadManager.query(query);

      for (boolean cont = c.moveToFirst() ; cont ; cont = c.moveToNext()) {
         int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
         // A missing column gives -1, which equals neither STATUS_SUCCESSFUL nor STATUS_FAILED, so
         // the row is passed over.
         status = columnIndex < 0 ? -1 : c.getInt(columnIndex);
         columnIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
         downloadId = columnIndex < 0 ? -1 : c.getLong(columnIndex);
         if (DownloadManager.STATUS_SUCCESSFUL == status) {
            downloadEntry = ((DownloadEntryStore) downloader.registry).getEntry(downloadId);
            if (downloadEntry != null) {
               chartName = downloadEntry.pack.getDisplayName();
               // An entry still at status 1 gives 1 & 6 = 0 and is handed to the worker; writing 6
               // before the hand-off makes later scans skip it.
               boolean isInstalled = (downloadEntry.source.status & 6) == 6;
               if (!isInstalled) {
                  downloadEntry.source.status = 6;
                  // Example: root /sdcard/Charts and display name Coast give the target
                  // /sdcard/Charts/Coast, which is passed to the worker with the cursor.
                  chartName = Strings.concat3(snmapRootDir, "/", chartName);
                  downloader.startWorker();
                  downloader.worker.enqueueDownload(downloader.downloadManager, c, chartName);
               }
            }
            else {
               Log.e("download", "ThreadedInstallAllCharts: downloadId " + downloadId + " not in map");
            }
         }
         else if (DownloadManager.STATUS_FAILED == status) { //!< Download failures
            c.getColumnIndex(DownloadManager.COLUMN_URI);
            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
            int titleIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);

            // Without id, title and reason the row cannot be matched or explained, so it is logged
            // and skipped.
            if (columnIndex < 0 || titleIndex < 0 || reasonIndex < 0) {
               Log.e("download", Strings.startBuilder("Warning Download failed with status: ")
                  .append(ChartDownloadManager.statusText(c))
                  .append("Internal error, missing information").toString());
               continue;
            }

            reason = c.getInt(reasonIndex);
            downloadId = c.getLong(columnIndex);
            fileName = c.getString(titleIndex);

            Log.e("download", "Warning Download ID " + downloadId + "("
                  + fileName + ") failed with status: "
                  + ChartDownloadManager.statusText(c));

            if (downloader.downloadManager != null && downloader.registry != null) {
               synchronized (downloader.registry) {
                  downloadEntry = ((DownloadEntryStore) downloader.registry).getEntry(downloadId);
                  if (downloadEntry != null) {
                     ChartPack pack = downloadEntry.pack;
                     ChartEntry chartEntry = downloadEntry.source;
                     // Only ERROR_CANNOT_RESUME is retried, at most 10 times per chart: retries at
                     // 9 still allows one more, retries at 10 records a failure. Clearing status
                     // and reason lets enqueue accept the entry again, and the old id is dropped
                     // from registry and manager.
                     if (reason == DownloadManager.ERROR_CANNOT_RESUME && chartEntry.retries < 10) {
                        if (pack != null) {
                           pack.releaseActive();
                        }
                        chartEntry.retries += 1;
                        chartEntry.status = 0;
                        chartEntry.reason = 0;
                        // With a main activity, the re-enqueue is posted to run later on the UI
                        // thread; otherwise it runs here, where the reentrant registry lock is
                        // already held.
                        Activity activity = ScanNavActivity.getMainActivity();
                        if (activity != null) {
                           activity.runOnUiThread(new RequeueRunnable(downloader, downloadEntry));
                        }
                        else {
                           downloader.enqueue(downloadEntry);
                        }
                        ((DownloadEntryStore) downloader.registry).removeEntry(downloadId);
                        downloader.downloadManager.remove(downloadId);
                        continue;
                     }
                     //!< Download failed
                     if ((chartEntry.status & 16) == 0) {
                        downloadEntry.pack.addFailedChart(chartEntry);
                     }
                     chartEntry.status = 16;
                     chartEntry.reason = reason;
                     // Rows that failed for other reasons stay in the manager and are seen again
                     // on each scan.
                     if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
                        downloader.downloadManager.remove(downloadId);
                     }
                  }
                  else {
                     Log.e("download", "ProcessDownloadError: downloadId " + downloadId + " not in map");
                  }
               }
            }

         }
      }
      c.close();
   }

   /**
    * notify must run while holding the worker's monitor, or Java throws
    * IllegalMonitorStateException.
    */
   void wake() {
      startWorker();
      synchronized (this.worker) { this.worker.notify(); }
   }

   @Override
   public void close() {
      release();
   }

   @Override
   protected void finalize() throws Throwable {
      release();
      super.finalize();
   }
}
