package com.valsania.scannav;

class ClickResetTask implements Runnable {
  final ScanNavView view;

  ClickResetTask(final ScanNavView view) {
    this.view = view;
  }

  @Override
  public void run() {
    // Only state 4 goes back to 0; any other state is left untouched.
    if (view.touchState == 4) {
      view.touchState = 0;
      ScanNavActivity.showToast("Clicked");
    }
  }
}
