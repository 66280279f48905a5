/*
 * Copies a row check box's new state into its layer entry and marks the entry changed, so
 * LayersDialog applies it on OK.
 */
package com.valsania.scannav;

import android.util.Log;
import android.view.View;

class LayerCheckClickListener implements View.OnClickListener
{
	final LayerCheckBox item;
	LayerCheckClickListener(LayerCheckBox item, LayersDialog callback)
	{
		this.item=item;
	}
	
  public void onClick(View v)
  {
    int state = item.getState();

    Log.d("DIALLAYERS", String.format("New state = %d", state));

    final LayerList e = (LayerList)(item.owner.layers.get(item.position));
    // State 0 is never stored from a click; the box is flipped against the stored state instead,
    // e.g. a stored 2 becomes 1.
    if( state == 0 )
    {
      // Invert selection
      state = e.state == 2 ? 1 : 2;
      item.setState(state);
    }

    e.state = state;
    e.changed = true;
  }
}
