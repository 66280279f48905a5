/*
 * Receives the chart installer's result broadcasts and hands each one to a static ScanNavActivity
 * method. The integer "operation" extra picks the method: 0 reports install results, 1 sets a
 * progress range, 2 updates progress and its text, and 3 removes a progress entry. Broadcasts with
 * another action, or with an unknown opcode, are ignored.
 */
package com.valsania.scannav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChartInstallReceiver extends BroadcastReceiver {
  final ScanNavActivity activity;
  ChartInstallReceiver(ScanNavActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    if ("com.valsania.scannav.services.chartinstaller.results".equals(intent.getAction())) {
      // A missing "operation" extra defaults to 0, so such a broadcast is treated as a results
      // report with null strings and zero counts.
      int opcode = intent.getIntExtra("operation", 0);
      switch (opcode) {
      case 0: {
        String path = intent.getStringExtra("filename");
        String idir = intent.getStringExtra("destdir");
        String results = intent.getStringExtra("result");
        int ninst = intent.getIntExtra("ninstalled", 0);
        int nfail = intent.getIntExtra("nfailed", 0);
        int nskip = intent.getIntExtra("nskipped", 0);
        ScanNavActivity.showInstallResults(activity, path, idir, results, ninst, nfail, nskip);
        break;
      }
      case 1: {
        int pid = intent.getIntExtra("progressid", 0);
        int maxprogress = intent.getIntExtra("progressrange", 0);
        ScanNavActivity.setProgressMax(activity, pid, maxprogress);
        break;
      }
      case 2: {
        int pid = intent.getIntExtra("progressid", 0);
        int progress = intent.getIntExtra("progress", 0);
        String text = intent.getStringExtra("progresstext");
        ScanNavActivity.updateProgress(activity, pid, progress, text);
        break;
      }
      case 3: {
        int pid = intent.getIntExtra("progressid", 0);
        ScanNavActivity.removeProgress(activity, pid);
        break;
      }
      }
    }
  }
}
