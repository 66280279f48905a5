/*
 * Long-pressing a layer check box puts that row's layer name into the dialog's default-layer
 * field, if the field exists, and consumes the press.
 */
package com.valsania.scannav;

import android.view.View;

class LayerLongClickListener implements View.OnLongClickListener
{
	final LayerCheckBox item;
	LayerLongClickListener(LayerCheckBox item, LayersDialog callback)
	{
		this.item=item;
	}
	
  public boolean onLongClick(View v)
  {
    // Only if the default layer field exists
    if( item.owner.defaultLayerText != null )
    {
      // Uses the position stored at bind time to find the layer.
      final LayerList e = ((LayerList)item.owner.layers.get(item.position));
      final String defLayer = e.getName();
      item.owner.defaultLayerText.setText(defLayer);
    }

    return(true);
  }
}
