package com.valsania.scannav;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

/**
 * Draws the chart group off the UI thread into a back bitmap, then swaps it with view.cachedBitmap
 * under lock.
 */
class RenderThread extends Thread {
  final ScanNavView view;
  private boolean pending = false;
  private Object lock = null;
  private Bitmap backBitmap = null;

  RenderThread(ScanNavView view, Object lock) {
    super("RenderThread");
    this.view = view;
    this.lock = lock;
  }

  /**
   * Requests coalesce: several calls before the thread wakes produce one render.
   */
  public void requestRender() {
    synchronized (this) {
      pending = true;
      notify();
    }
  }

  @Override
  public void run() {
    while (!Thread.interrupted()) {
      synchronized (this) {
        try {
          // Waits only when no request arrived since the last render, so a notify sent before wait
          // is not lost.
          if (!pending) {
            wait();
          }
        } catch (InterruptedException e) {
          // An interrupt during wait ends the loop and frees the bitmaps this thread still owns.
          break;
        }
        pending = false;
      }
      synchronized (lock) {
        if (view.cachedBitmap == null) {
          if (view.getWidth() == 0 || view.getHeight() == 0) {
            // With zero size before layout, the round is skipped. Pending is already cleared, so
            // the thread waits for the next request.
            continue;
          }
          view.cachedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (backBitmap == null) {
          if (view.getWidth() == 0 || view.getHeight() == 0) {
            continue;
          }
          backBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
      }
      Canvas canvas = null;
      synchronized (lock) {
        canvas = new Canvas(backBitmap);
        // Cleared to transparent so areas not drawn this time do not keep the previous frame.
        backBitmap.eraseColor(Color.TRANSPARENT);
        canvas.setMatrix(view.chartMatrix);
        // Reset to identity; after the swap it becomes bitmapMatrix for the bitmap just drawn with
        // chartMatrix.
        view.shadowMatrix.reset();
      }
      // Drawing runs outside the lock so the UI thread can keep using cachedBitmap meanwhile.
      if (view.chartGroup != null) {
        view.chartGroup.draw(canvas);
      }
      synchronized (lock) {
        // A thread the view has stopped or replaced hands nothing on.
        if (view.renderThread != this) {
          break;
        }
        Matrix tmp = view.bitmapMatrix;
        view.bitmapMatrix = view.shadowMatrix;
        view.shadowMatrix = tmp;

        // The old front bitmap becomes the next back buffer, so nothing is allocated per frame.
        Bitmap tmpb = view.cachedBitmap;
        view.cachedBitmap = backBitmap;
        backBitmap = tmpb;
      }
      
      Activity mainActivity = ScanNavActivity.getMainActivity();
      // With no main activity nothing can show the frame, so the thread ends.
      if (mainActivity == null) {
        break;
      }
      mainActivity.runOnUiThread(new RedrawTask(this));
    }
    // Recycles its back bitmap, and the view's bitmap (nulling cachedBitmap so the view never draws
    // a recycled bitmap) only while it is still the view's thread: otherwise that bitmap is another
    // thread's.
    synchronized (lock) {
      if (backBitmap != null) {
        backBitmap.recycle();
      }
      if (view.cachedBitmap != null && view.renderThread == this) {
        backBitmap = view.cachedBitmap;
        view.cachedBitmap = null;
        backBitmap.recycle();
      }
      backBitmap = null;
    }
  }
}
