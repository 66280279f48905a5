/*
 * Posted by RenderTimerTask to invalidate that task's view on the UI thread.
 */
package com.valsania.scannav;

class ViewInvalidateTask implements Runnable {
  final RenderTimerTask task;

  ViewInvalidateTask(RenderTimerTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.view.invalidate();
  }
}
