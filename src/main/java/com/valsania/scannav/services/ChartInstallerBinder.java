/*
 * Binder handed out by ChartInstallerService.onBind; it keeps no reference to the service.
 */
package com.valsania.scannav.services;

import android.os.Binder;

public class ChartInstallerBinder extends Binder {
  public ChartInstallerBinder(ChartInstallerService service) {
  }
}
