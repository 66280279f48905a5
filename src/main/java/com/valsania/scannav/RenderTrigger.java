/*
 * Asks the view's render thread, if one exists, to render another frame.
 */
package com.valsania.scannav;

class RenderTrigger implements Runnable {
  final ScanNavView view;

  RenderTrigger(final ScanNavView view) {
    this.view = view;
  }

  @Override
  public void run() {
    if (view.renderThread != null) {
      view.renderThread.requestRender();
    }
  }
}
