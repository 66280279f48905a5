/*
 * Posted to the view by ViewRefreshTask: installs the newly built groups, flushes pending chart
 * errors, schedules a redraw and tells the data listener about the new main group.
 */
package com.valsania.scannav;

import com.valsania.scannav.graphics.MLChart;
import com.valsania.scannav.graphics.MLGroup;

class LayerUpdateTask implements Runnable
{
    final ViewRefreshTask owner;

    final MLGroup primaryGroup;
    final MLGroup    secondaryGroup;

    LayerUpdateTask(ViewRefreshTask owner, MLGroup primary, MLGroup secondary)
  {
    this.owner                  = owner;
    this.primaryGroup            = primary;
    this.secondaryGroup          = secondary;
  }

  public void run()
  {		
	  // Either group may be null here; both are assigned as given.
	  owner.view.chartGroup         = primaryGroup;
	  owner.view.mainGroup          = secondaryGroup;
    MLChart.flushPendingErrors();
	  owner.view.scheduleRedraw();
	  if (owner.view.dataListener!=null) {
		  owner.view.dataListener.onGroupUpdated(owner.view.mainGroup);
	  }
  }
}
