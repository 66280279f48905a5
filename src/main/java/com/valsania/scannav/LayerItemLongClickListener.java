/*
 * Long-pressing a row of the layer list copies that layer's name into the default-layer field when
 * the field exists; the press is always reported as handled.
 */
package com.valsania.scannav;

import android.view.View;
import android.widget.AdapterView;

class LayerItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	final LayersDialog dialog;
	LayerItemLongClickListener(LayersDialog dialog)
	{
		this.dialog=dialog;
	}
	
  public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long param)
  {
    // Only if the default layer field exists
    if( dialog.defaultLayerText != null )
    {
      // The list position indexes layers directly, because the adapter shows layers in list order.
      final LayerList e = (LayerList) dialog.layers.get(index);
      final String defLayer = e.getName();
      dialog.defaultLayerText.setText(defLayer);
    }
    return(true);
  }
}
