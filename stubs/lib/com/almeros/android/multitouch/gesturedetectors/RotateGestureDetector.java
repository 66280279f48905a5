/*
 * Stand-in for RotateGestureDetector of the "android-gesture-detectors" library
 * (com.almeros.android.multitouch.gesturedetectors), which no registry here serves.
 * Written from the app's callers: only the members they use.
 */
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the first two pointers of a touch stream and reports how far the line between them
 * turned since the last accepted report.
 */
public class RotateGestureDetector {

  /** Receives the rotate steps of a two-finger gesture. */
  public interface OnRotateGestureListener {
    /**
     * Called on every move of two pointers. Return true to accept the step: the next delta is then
     * measured from here; false lets the deltas add up.
     */
    boolean onRotate(RotateGestureDetector detector);
  }

  /** Listener that accepts nothing; override what you need. */
  public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
    @Override
    public boolean onRotate(RotateGestureDetector detector) {
      return false;
    }
  }

  private final OnRotateGestureListener listener;
  private boolean inProgress = false;
  private double prevAngle;
  private double currAngle;

  /**
   * The context is ignored here; the library's detector reads the scaled edge slop from it and
   * skips touches that start near the screen edge.
   */
  public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
    this.listener = listener;
  }

  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_POINTER_DOWN:
        if (event.getPointerCount() >= 2) {
          prevAngle = currAngle = angle(event);
          inProgress = true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (event.getPointerCount() < 2) {
          inProgress = false;
        } else if (!inProgress) {
          // Pointers changed since the last step: start again from here.
          prevAngle = currAngle = angle(event);
          inProgress = true;
        } else {
          currAngle = angle(event);
          if (listener.onRotate(this)) {
            prevAngle = currAngle;
          }
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // The remaining pointers (if two are left) start a new baseline on the next move.
        inProgress = false;
        break;
      default:
        break;
    }
    return true;
  }

  /** Degrees turned between the last accepted step and now: previous angle minus current angle. */
  public float getRotationDegreesDelta() {
    // The library returns this difference unwrapped; here a previous angle of 179 degrees and a
    // current one of -179 give 358, which is wrapped to -2.
    double delta = Math.toDegrees(prevAngle - currAngle);
    // atan2 wraps at +/-180 degrees: bring the difference back into (-180, 180].
    while (delta > 180.0) {
      delta -= 360.0;
    }
    while (delta <= -180.0) {
      delta += 360.0;
    }
    return (float) delta;
  }

  private static double angle(MotionEvent event) {
    return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
  }
}
