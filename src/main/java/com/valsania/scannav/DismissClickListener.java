/*
 * Dialog button listener that dismisses the dialog it belongs to; the activity argument is not
 * kept.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
  DismissClickListener(LicenceActivity activity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
