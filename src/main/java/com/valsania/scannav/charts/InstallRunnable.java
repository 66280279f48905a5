package com.valsania.scannav.charts;

/**
 * Defers enqueueing one download entry to whichever thread runs it.
 */
class InstallRunnable
  implements Runnable
{
  final ChartDownloader downloader;
  final DownloadEntry entry;
  
  InstallRunnable(ChartDownloader downloader, DownloadEntry downloadEntry)
  {
    this.downloader = downloader;
    this.entry = downloadEntry;
  }
  
  public void run()
  {
    this.downloader.enqueue(this.entry);
  }
}
