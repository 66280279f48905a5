/*
 * Contract for a touch mode of the map view. It covers a reset, two per-event state queries
 * (isLocked and isSuppressed), and scale and gesture callbacks named after Android's detector
 * listeners, most returning a boolean.
 */
package com.valsania.scannav;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public interface TouchGestureHandler {
  void reset();
  boolean isLocked(MotionEvent e);
  boolean isSuppressed(MotionEvent e);

  boolean onScaleBegin(ScaleGestureDetector detector);
  boolean onScale(ScaleGestureDetector detector);
  void onScaleEnd(ScaleGestureDetector detector);
  
  boolean onDown(MotionEvent e);
  boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
  boolean onLongPress(MotionEvent e);
  boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
  boolean onShowPress(MotionEvent e);
  boolean onUp(MotionEvent e);
}
