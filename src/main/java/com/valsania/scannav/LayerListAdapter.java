/*
 * Feeds LayersDialog's layer list to its ListView, one LayerCheckBox per row, with item ids equal
 * to positions.
 */
package com.valsania.scannav;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

class LayerListAdapter extends BaseAdapter
{

    final LayersDialog owner;

  LayerListAdapter(LayersDialog owner)
  {
	  this.owner=owner;
  }

  public int getCount()
  {
    // Zero rows until the dialog has built its list.
    return( owner.layers == null ? 0 : owner.layers.size());
  }

  public Object getItem(int position)
  {
    return(owner.layers == null ? null : owner.layers.get(position));
  }

  public long getItemId(int position)
  {
    return(position);
  }

  /**
   * A recycled check box is reused, so label, state and position are always rebound; otherwise it
   * would still show an earlier row's layer.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayerCheckBox item = (LayerCheckBox)convertView;

    if( item == null )
    {
      item = new LayerCheckBox(owner, owner.getContext());
    }

    final LayerList e = (LayerList)item.owner.layers.get(position);

    item.setLabel(e.getDisplayName());
    item.setState(e.state);
    item.position = position;

    return(item);
  }
  
  

}
