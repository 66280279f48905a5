package com.valsania.scannav.charts;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

/**
 * Handles DownloadManager completion and notification-click broadcasts for the controller.
 */
class DownloadReceiver extends BroadcastReceiver {
   final ChartDownloadManager controller;

   DownloadReceiver(final
         ChartDownloadManager controller) {
      this.controller = controller;
   }

   @Override
   public void onReceive(Context context,
         final Intent intent) {
      // Check if the broadcast message is for our enqueued download
      long id;
      DownloadManager.Query query;
      Cursor c;
      String action = intent.getAction();

      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
            || DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
         // The id is 0 when the extra is absent.
         id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
         query = new DownloadManager.Query();
         query.setFilterById(id);
         c = controller.downloadManager.query(query);
         // An empty cursor means the manager no longer knows this id; that is treated as a cancel.
         if (!c.moveToFirst()) { // Download cancelled
            ChartDownloadManager.onDownloadCanceled(this.controller, id);
         }
         else { // Download completed (sucess or error)
            // Only the controller's own download is handled directly. Any other id starts polling
            // instead.
            if (id == controller.downloadId) {
               ChartDownloadManager.handleDownloadResult(this.controller, c);
            }
            else {
               ChartDownloadManager.startPolling(controller);
            }
         }
         c.close();

         // Listeners are notified for both actions, whatever the outcome.
         controller.notifyListeners();
      }
      else {
         Log.e("download", "Warning: Unexpected Action " + String.format("%s , Download id: %d", action,
               intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)));
      }
   }

}
