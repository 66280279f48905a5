/*
 * Wraps one enqueue call so it can be handed to another thread and run there later. The downloader
 * and the entry are fixed when the object is built.
 */
package com.valsania.scannav.charts;

/**
 * Defers enqueueing one download entry to whichever thread runs it.
 */
class RequeueRunnable
  implements Runnable
{
  final ChartDownloader downloader;
  final DownloadEntry entry;
  
  RequeueRunnable(ChartDownloader downloader, DownloadEntry downloadEntry)
  {
    this.downloader = downloader;
    this.entry = downloadEntry;
  }
  
  public void run()
  {
    this.downloader.enqueue(this.entry);
  }
}
