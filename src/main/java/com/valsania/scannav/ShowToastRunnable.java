/*
 * Runnable that puts a message into the main activity's toast; ScanNavActivity.instance and its
 * toast must be set before it runs.
 */
package com.valsania.scannav;

final class ShowToastRunnable implements Runnable
{
  final String message;

  ShowToastRunnable(final String message)
  {
    this.message = message;
  }

  /**
   * Reuses the activity's single toast, so a new message replaces the text on screen.
   */
  public void run()
  {
    ScanNavActivity.instance.toast.setText(message);
    ScanNavActivity.instance.toast.show();
  }
}
