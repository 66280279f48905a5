/*
 * Runnable that makes a group the view's main group, schedules a redraw, and then notifies the
 * data listener with it, if a listener is set.
 */
package com.valsania.scannav;

import com.valsania.scannav.graphics.MLGroup;

class GroupSetTask implements Runnable {
  final ScanNavView view;
  final MLGroup group;

  GroupSetTask(ScanNavView view, MLGroup group) {
    this.view = view;
    this.group = group;
  }

  @Override
  public void run() {
    view.mainGroup = group;
    view.scheduleRedraw();
    if (view.dataListener != null) {
      view.dataListener.onGroupUpdated(view.mainGroup);
    }
  }
}
