/*
 * A three-state check box for one row of the layers dialog; its click and long-click listeners act
 * on the layer at its position.
 */
package com.valsania.scannav;

import android.content.Context;

import com.valsania.scannav.widgets.ThreeStateCheckBox;

class LayerCheckBox extends ThreeStateCheckBox
{
  final LayersDialog owner;
  
  public LayerCheckBox(LayersDialog owner, Context context)
  {
    super(context);
    this.owner=owner;
    this.setOnLongClickListener(new LayerLongClickListener(this, owner));
    this.setClickListener(new LayerCheckClickListener(this, owner));
  }

  /**
   * Index into owner.layers, set by LayerListAdapter.getView on each bind; -1 until the first
   * bind.
   */
  int position = -1;
  
}
