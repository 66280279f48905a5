/*
 * Timer-driven render. It cancels the view's redraw timer, then redraws the chart group into the
 * view's cached bitmap, creating that bitmap at view size if it is absent. Finally it posts an
 * invalidate for the UI thread.
 */
package com.valsania.scannav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.TimerTask;

class RenderTimerTask extends TimerTask {
  final ScanNavView view;

  RenderTimerTask(ScanNavView view, ViewUpdateRunnable parent) {
    super();
    this.view = view;
  }

  @Override
  public void run() {
    ScanNavView.cancelRedrawTimer(view);
    // The bitmap is made and drawn under the view lock, which onDraw takes to read it.
    synchronized (view) {
      if (view.cachedBitmap == null) {
        // A zero-sized view cannot back a bitmap, so the run ends without drawing or posting an
        // invalidate.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
          return;
        }
        view.cachedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
      }
      view.cachedBitmap.eraseColor(Color.TRANSPARENT);
      Canvas canvas = new Canvas(view.cachedBitmap);
      canvas.setMatrix(view.chartMatrix);
      if (view.chartGroup != null) {
        view.chartGroup.draw(canvas);
      }
    }

    view.post(new ViewInvalidateTask(RenderTimerTask.this));
  }
}
