/*
 * Holds a row view built from one layout and fills it with the visible item at a position, drawn
 * selected when that position equals the adapter's selectedIndex.
 */
package com.valsania.scannav;

import android.view.View;

import com.valsania.scannav.graphics.MLGraphics;

class LayerViewHolder
{
    final ObjectsListAdapter owner;
  private ListRow layerView = null;

  /**
   * Layout the view was inflated from; ObjectsListAdapter reuses the holder only for items with
   * this same layout.
   */
  int layoutId=0;

  LayerViewHolder(ObjectsListAdapter owner, final View layer, int layoutId)
  {
	  this.owner=owner;
    layerView = (ListRow)layer;
    this.layoutId = layoutId;
  }

  void bind(int position)
  {
   MLGraphics gra = (MLGraphics) owner.visibleLayers.get(position);

   final boolean isSelected=position==owner.selectedIndex;

   layerView.showItem(gra, isSelected);
    
  }
}
