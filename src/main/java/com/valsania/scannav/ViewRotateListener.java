/*
 * Feeds two-finger rotation gestures from the multitouch RotateGestureDetector into the map view
 * as step-by-step rotations.
 */
package com.valsania.scannav;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;

class ViewRotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
  final ScanNavView view;

  ViewRotateListener(ScanNavView view, ViewUpdateRunnable parent) {
    this.view = view;
  }

  @Override
  public boolean onRotate(RotateGestureDetector detector) {
    // Rotates by the negated value only while rotation is active; the event counts as handled
    // either way.
    if (view.rotationActive) {
      // Each callback applies only the change since the previous one, so the view's rotation
      // builds up over the gesture.
      view.rotateBy(-detector.getRotationDegreesDelta());
    }
    return true;
  }
}
