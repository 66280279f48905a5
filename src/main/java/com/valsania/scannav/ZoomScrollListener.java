package com.valsania.scannav;

class ZoomScrollListener extends b.a.a.a.a.b_2 {
  final ScanNavView view;

  ZoomScrollListener(ScanNavView dThis, ViewUpdateRunnable parent) {
    view = dThis;
  }

  @Override
  public boolean a(b.a.a.a.a.c detector) {
    // Rotates by the negated value only while rotation is active; the event counts as handled
    // either way.
    if (view.rotationActive) {
      view.rotateBy(-detector.f());
    }
    return true;
  }
}
