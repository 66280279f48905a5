package com.valsania.scannav;

class ClickResetTask implements Runnable {
  final ScanNavView view;

  ClickResetTask(final ScanNavView view) {
    this.view = view;
  }

  @Override
  public void run() {
    // Only the locked state goes back to idle; any other state is left untouched.
    if (view.touchState == ScanNavView.TOUCH_LOCKED) {
      view.touchState = ScanNavView.TOUCH_IDLE;
      ScanNavActivity.showToast("Clicked");
    }
  }
}
