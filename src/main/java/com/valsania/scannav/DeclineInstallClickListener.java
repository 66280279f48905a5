/*
 * Dialog button listener for declining an install; it keeps no state and takes no action of its
 * own.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class DeclineInstallClickListener implements DialogInterface.OnClickListener {
  DeclineInstallClickListener(ScanNavActivity activity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The dialog closes itself; nothing else happens.
    return;
  }
}
