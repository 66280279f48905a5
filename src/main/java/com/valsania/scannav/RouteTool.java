/*
 * Carries out the TouchGestureHandler callbacks for drawing routes. Fields route, dragged and
 * tapping keep state between callbacks within one gesture and across gestures. onDown picks a
 * waypoint to drag, onScroll moves it, onUp turns a plain tap into a new waypoint, and onLongPress
 * closes the route. A false return leaves the gesture to the map view's own handling.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.valsania.scannav.graphics.MLRoute;
import com.valsania.scannav.graphics.MLWaypoint;

import java.util.ArrayList;

/**
 * Touch handler for route mode. Each tap appends a waypoint to the route being drawn (the first
 * tap creates the route), a waypoint of that route can be dragged, and a long press ends the
 * route and opens its edit dialog.
 */
public class RouteTool implements TouchGestureHandler {
  /**
   * The route being drawn; null until the first tap, and null again after a long press or reset.
   */
  MLRoute route = null;
  /**
   * Waypoint under the finger at the last down; cleared on every down, up and long press.
   */
  MLWaypoint dragged = null;
  // True from a down until a scroll, a pinch or a long press makes the gesture something else.
  private boolean tapping = false;
  ScanNavView view = null;

  RouteTool(ScanNavView view) {
    this.view = view;
  }

  @Override
  public void reset() {
    // Only forgets the route; a graphic already added to the view is not touched here.
    route = null;
    dragged = null;
    tapping = false;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    tapping = true;
    dragged = null;
    // Only the waypoints of the route being drawn can be dragged.
    if (route != null) {
      RectF rect = view.touchRect(e);
      ArrayList points = route.getWaypoints();
      // The search stops at the first hit, so among overlapping waypoints the earliest in the
      // route wins.
      for (int i = 0; i < points.size() && dragged == null; i++) {
        dragged = (MLWaypoint) ((MLWaypoint) points.get(i)).findAt(rect, MLWaypoint.class);
      }
    }
    // The down is never consumed here.
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Releasing a dragged waypoint leaves the map where it is.
    return dragged != null;
  }

  @Override
  public boolean onLongPress(MotionEvent e) {
    tapping = false;
    dragged = null;
    if (route == null) {
      // No route in progress: the view's own long press applies.
      return false;
    }
    Dialog dialog = route.createDialog(view.touchRect(e), true);
    if (dialog != null) {
      dialog.show();
    }
    // Forgetting the route makes the next tap start a new one.
    route = null;
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    tapping = false;
    if (dragged != null) {
      double[] geo = view.geoPosition(e2);
      // Moves the waypoint to the geographic point under the current finger position; the redraw
      // shows it live.
      dragged.setPosition(geo[0], geo[1]);
      view.invalidate();
      return true;
    }
    // Nothing picked: the map pans.
    return false;
  }

  @Override
  public boolean onShowPress(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onUp(MotionEvent e) {
    // Only a gesture that stayed a tap from down to up adds a waypoint; scrolls, pinches and long
    // presses leave tapping false.
    boolean tap = tapping;
    tapping = false;
    dragged = null;
    if (!tap) {
      return false;
    }
    if (route == null) {
      ArrayList layers = new ArrayList();
      ScanNavActivity.collectLayers(MLRoute.class, layers);
      // Named by counting existing routes before this one is added: with two routes present the
      // new one is RTE03, and with a hundred it is RTE101.
      route = new MLRoute(String.format("RTE%02d", layers.size() + 1));
      route.setClassName(MLPreferences.getDefaultLayer());
      view.addOverlayGraphic(route);
    }
    double[] geo = view.geoPosition(e);
    // Numbered from the current count, so the third tap on RTE03 gives RTE03-03.
    MLWaypoint waypoint = new MLWaypoint(String.format("%s-%02d", route.getName(), route.getWaypointCount() + 1), geo[0], geo[1]);
    waypoint.setClassName(MLPreferences.getDefaultLayer());
    route.addWaypoint(waypoint);
    // Posts a group update as well as a redraw, so the new waypoint reaches more than the map.
    view.postGroupUpdate();
    view.invalidate();
    return true;
  }

  @Override
  public boolean isSuppressed(MotionEvent e) {
    // Taps add waypoints: they open no item dialog while this tool is active.
    return true;
  }

  @Override
  public boolean isLocked(MotionEvent e) {
    return false;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    // A pinch cancels the pending tap; false leaves scaling to the view.
    tapping = false;
    return false;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    return false;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
  }
}
