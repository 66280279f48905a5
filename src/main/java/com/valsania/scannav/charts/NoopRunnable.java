/*
 * Runnable with an empty body, which the installer thread posts to the UI thread after each
 * install.
 */
package com.valsania.scannav.charts;

class NoopRunnable
  implements Runnable
{
  NoopRunnable(ChartInstallerThread chartInstallerThread) {}

  public void run() {}
}
