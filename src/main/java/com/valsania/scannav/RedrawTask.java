/*
 * Posted by RenderThread through runOnUiThread to invalidate its view after each buffer swap.
 */
package com.valsania.scannav;

class RedrawTask implements Runnable {
  final RenderThread thread;
  
  RedrawTask(RenderThread thread) {
    this.thread = thread;
  }

  @Override
  public void run() {
    thread.view.invalidate();
  }
}
