/*
 * Installs downloaded chart files one at a time on a background thread. enqueueDownload is called
 * from other threads, records a request keyed by download ID and notifies this thread. run waits
 * on the same monitor and calls processDownloads every 10 seconds while idle. When a request
 * arrives it removes the oldest one and installs it outside the lock. The loop ends when the queue
 * is empty after an interrupt, or once there is no main activity.
 */
package com.valsania.scannav.charts;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;

import com.valsania.scannav.ScanNavActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

class ChartInstallerThread extends Thread
{
  final ChartDownloader downloader;
  /**
   * The map is access-ordered, but entries are only put once, checked with containsKey and
   * removed, and none of these reorders them, so iteration gives the oldest request first.
   */
  private final LinkedHashMap queue = new LinkedHashMap(0, 0.75F, true);

  ChartInstallerThread(ChartDownloader downloader)
  {
    super("TheChartInstallerThread");
    this.downloader = downloader;
  }

  void enqueueDownload(DownloadManager dm, Cursor downloadCursor, String initialFilePath)
  {
    int id = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_ID));

    int columnIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
    String title = null;
    if (columnIndex >= 0) {
      title = downloadCursor.getString(columnIndex);
      title = new File(title).getName();
    }

    // With no usable title the name falls back to the URI's last path segment, so a/b/chart.zip
    // gives chart.zip.
    if ((title == null) || (title.equals(""))) {
      title = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_URI));

      int pos = title.lastIndexOf("/");
      if (pos >= 0) {
        title = title.substring(pos + 1);
      }
    }
    String mimeType = dm.getMimeTypeForDownloadedFile(id);
    synchronized (this)
    {
      // Only MIME types ending in snmap or zip are queued, and a repeated download ID keeps its
      // first request.
      if ((mimeType != null) && ((mimeType.endsWith("snmap")) || (mimeType.endsWith("zip"))))
      {
        String preamble = "Queuing";
        if (!this.queue.containsKey(id))
        {
          this.queue.put(id, new ChartInstallRequest(dm, title, id, initialFilePath));
        }
        else
        {
          preamble = "** Already Queued **";
        }

        String.format("%s ID:%d , %s , mimetype:%s\ninstalldir: %s\n ==> %d entries in map", preamble, id, title, mimeType, initialFilePath, this.queue.size());
      }
      else {
        String preamble = "** Skipped Bad Mime type:";
        if (mimeType == null) mimeType = "<null>";

        String.format("%s ID:%d , %s , mimetype:%s\ninstalldir: %s\n ==> %d entries in map", preamble, id, title, mimeType, initialFilePath, this.queue.size());
      }

      // Wakes the worker even when nothing was queued, which makes it run processDownloads again.
      notify();
    }
  }

  public void run()
  {
    while (true)
    {
      InstallTask task;
      synchronized (this)
      {
		try {
			while ((this.queue.isEmpty()) && (!Thread.interrupted()) && (ScanNavActivity.getMainActivity() != null))
			{
			  ChartDownloader.processDownloads(this.downloader);
			  if ((!this.queue.isEmpty()) || (isInterrupted()))
			    continue;
			  wait(10000L);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        if (this.queue.isEmpty()) {
          task = null;
        }
        else {
          Map.Entry first = (Map.Entry)this.queue.entrySet().iterator().next();
          task = null;
          if (first != null) {
            this.queue.remove(first.getKey());

            task = (InstallTask)first.getValue();

            String.format("Poped Entry ID: %s\n ==> %d entries in map", first.getKey().toString(), this.queue.size());
          }
        }
      }

      if (task == null) {
        break;
      }
      // Runs outside the lock so enqueueDownload is not blocked during a long install.
      task.install();
      Activity activity = ScanNavActivity.getMainActivity();
      if (activity == null)
        break;
      activity.runOnUiThread(new NoopRunnable(this));
    }
  }
}
