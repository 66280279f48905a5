package com.valsania.scannav;

/**
 * Posted to the UI thread, where invalidate() must be called.
 */
class ViewInvalidateTask implements Runnable {
  final RenderTimerTask task;

  ViewInvalidateTask(RenderTimerTask dThis) {
    task = dThis;
  }

  @Override
  public void run() {
    task.view.invalidate();
  }
}
