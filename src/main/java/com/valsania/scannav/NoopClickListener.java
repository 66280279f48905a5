package com.valsania.scannav;

import android.content.DialogInterface;

class NoopClickListener implements DialogInterface.OnClickListener {
  NoopClickListener(ScanNavActivity activity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The dialog closes itself; nothing else happens.
    return;
  }
}
