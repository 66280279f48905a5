/*
 * Per-gesture state lives in pressed, waypoint and savedPosition. onShowPress fills them, onScroll
 * and onFling act only while pressed and waypoint are both set, and onUp always clears all three.
 * A new waypoint joins the overlay at show-press, before any dialog opens. Once onUp opens a
 * dialog, isSuppressed reports true for three seconds.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.valsania.scannav.geo.LatLon;
import com.valsania.scannav.graphics.MLWaypoint;

import java.util.ArrayList;

/**
 * Touch handler for waypoint mode. A show-press picks or creates a waypoint, scrolling drags it, a
 * fast fling removes it from the overlay, and lifting the finger opens the edit dialog.
 */
public class WaypointTouchListener implements TouchGestureHandler {
  /**
   * Set by onShowPress and cleared by onUp and reset; dragging, flinging and the dialog act only
   * while it is true.
   */
  private boolean pressed = false;
  boolean locked = false;
  /**
   * Nulled when a fast fling removes the waypoint, so the following onUp opens no dialog.
   */
  MLWaypoint waypoint = null;
  LatLon savedPosition = null;

  /**
   * Time onUp last opened the dialog, or 0 after a release that opened none; isSuppressed measures
   * from it.
   */
  long lastTapTime = 0;
  ScanNavView view = null;
  
  WaypointTouchListener(ScanNavView view) {
    this.view = view;
  }

  @Override
  public void reset() {
    waypoint = null;
    savedPosition = null;
    pressed = false;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean consumed = false;
    if (pressed && waypoint != null) {
      consumed = true;
      // Flinging existing waypoint
      ScanNavActivity.showToast(String.format("Flinged existing wp %s\nvelocityX=%f , velocityY=%f", waypoint.getName(), velocityX, velocityY));

      // Either axis above 1000, in the detector's pixels per second, removes the waypoint:
      // velocityX 1500 removes it, while 800 on both axes only shows the toast.
      if (Math.abs(velocityX) > 1000.0f || Math.abs(velocityY) > 1000.0f) {
        view.removeOverlayGraphic(waypoint);
        waypoint = null;
      }
    }
    return consumed;
  }

  @Override
  public boolean onLongPress(MotionEvent e) {
    if (locked) {
      return true;
    }
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    boolean scrolling = false;
    if (pressed && waypoint != null) {
      scrolling = true;
      double[] geo = view.geoPosition(e2);
      waypoint.setPosition(geo[0], geo[1]);
      view.invalidate();
    }
    return scrolling;
  }

  @Override
  public boolean onShowPress(MotionEvent e) {
    if (locked) {
      return true;
    }
    
    pressed = true;
    
    RectF rect = view.touchRect(e);

    // Draw the touch feedback
    view.highlightRect = view.touchRect(e);

    // The search uses the whole touch rectangle, so a press anywhere inside it picks an existing
    // waypoint instead of creating one.
    Object foundItem = view.findItem(rect, MLWaypoint.class);
    if (foundItem != null) {
      waypoint = (MLWaypoint) foundItem;
      savedPosition = waypoint.toCoordinates();
      ScanNavActivity.showToast("Picked existing wp " + waypoint.getName());
    } else {
      savedPosition = null;
      double[] geo = view.geoPosition(e);
      ArrayList layers = new ArrayList();
      ScanNavActivity.collectLayers(MLWaypoint.class, layers);
      // The number is one past the count of collected waypoints: with 3 collected the name is
      // WP04; %02d only pads, so 120 collected gives WP121.
      String name = String.format("WP%02d", layers.size() + 1);
      waypoint = new MLWaypoint(name, geo[0], geo[1]);
      if (WaypointDialog.hasLastSettings) {
        waypoint.setUseMinMaxScale(WaypointDialog.lastUseMinMaxScale);
        waypoint.setMinScale(WaypointDialog.lastMinScale);
        waypoint.setSymbol(WaypointDialog.lastSymbol);
      }
      waypoint.setClassName(MLPreferences.getDefaultLayer());
      view.addOverlayGraphic(waypoint);
      view.postGroupUpdate();
    }
    return true;
  }

  @Override
  public boolean onUp(MotionEvent e) {
    if (pressed && waypoint != null && !locked) {
      WaypointDialog dialog = new WaypointDialog(view.getContext(), waypoint, true);
      dialog.setOnDismissListener(new OnDismissListener() {
        
        @Override
        public void onDismiss(DialogInterface dismissed) {
          // On close, a delete action drops the listener's reference; any other action adopts the
          // dialog's waypoint if it differs.
          if (WaypointDialog.lastAction == WaypointDialog.LAST_ACTION_DELETE) {
            WaypointTouchListener.this.waypoint = null;
          } else if (waypoint != dialog.getWaypoint()) {
            waypoint = dialog.getWaypoint();
          }
        }
      });
      dialog.show();
      // Starts the three-second window in which isSuppressed reports true.
      lastTapTime = System.currentTimeMillis();
    } else {
      lastTapTime = 0;
    }
    pressed = false;
    waypoint = null;
    savedPosition = null;
    return false;
  }

  @Override
  public boolean isSuppressed(MotionEvent e) {
    // For example, 2500 ms after the dialog opened this gives true and 3000 ms gives false;
    // lastTapTime 0 gives false unless locked.
    return locked || System.currentTimeMillis() - lastTapTime < 3000;
  }

  @Override
  public boolean isLocked(MotionEvent e) {
    return locked;
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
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
