package com.valsania.scannav.charts;

/**
 * Defers enqueueing one download entry to whichever thread runs it.
 */
class InstallRunnable
  implements Runnable
{
  final ChartDownloader installer;
  final DownloadEntry entry;
  
  InstallRunnable(ChartDownloader installer, DownloadEntry downloadEntry)
  {
    this.installer = installer;
    this.entry = downloadEntry;
  }
  
  public void run()
  {
    this.installer.enqueue(this.entry);
  }
}
