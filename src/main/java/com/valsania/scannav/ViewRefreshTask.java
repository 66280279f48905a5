/*
 * A timer job that builds the chart and visible groups and posts them to the view through
 * LayerUpdateTask, then cancels the view's settle timer.
 */
package com.valsania.scannav;

import com.valsania.scannav.graphics.MLGroup;

import java.util.TimerTask;

class ViewRefreshTask extends TimerTask
{
	final ScanNavView view;
	
  ViewRefreshTask(ScanNavView view, ViewUpdateRunnable updateRunnable)
  {
	  this.view=view;
  }
  
  public void run()
  {
    // A locked view skips the build and also leaves the settle timer running.
    if( view.redrawLocked )
    {
      return;
    }
    MLGroup primary = view.currentChartGroup();
    MLGroup secondary = view.buildVisibleGroup();
    // Nothing is posted when both groups are null.
    if( (primary != null) || (secondary != null) )
    {
      // Update created layers
      view.post(new LayerUpdateTask(this,primary,secondary));
    }

    ScanNavView.cancelSettleTimer(view);
  }
  
 
}
