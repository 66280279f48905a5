/*
 * Backs the objects list of ObjectsListFragment. allLayers holds the items of the fragment's type,
 * and visibleLayers holds those whose name contains the search text. Each filter pass rebuilds the
 * fragment's item-to-position map, re-checks the previously checked items that are still visible,
 * and notifies the fragment. onGroupSelected swaps in a new group's items, and rows are inflated
 * per item layout and reused through LayerViewHolder tags.
 */
package com.valsania.scannav;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valsania.scannav.graphics.LayoutItem;
import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLGroup;
import com.valsania.scannav.graphics.NavItem;

import java.util.ArrayList;
import java.util.Iterator;

class ObjectsListAdapter extends BaseAdapter implements GroupListener
{
  ArrayList allLayers = null;
  /**
   * Items currently shown; their indexes are the list positions used by getView and the position
   * map.
   */
  ArrayList visibleLayers = null;
  /**
   * Position drawn as selected; updated only in single-choice mode, when a checked item is still
   * visible after filtering.
   */
  int selectedIndex = -1;
  /**
   * When true, item names and the search text are both compared in lower case.
   */
  boolean ignoreCase = true;
  final ObjectsListFragment fragment;
  
  

  public ObjectsListAdapter(ObjectsListFragment fragment)
  {
	  this.fragment=fragment;
    ArrayList layers = new ArrayList();
    ScanNavActivity.collectLayers(fragment.objectsType, layers);
    allLayers = layers;
    applyFilter();

  }


  /**
   * Maps each visible item to its position, e.g. three visible items get 0, 1 and 2;
   * restoreSelection looks items up here, so this must run first.
   */
  private void rebuildIndex()
  {
	  fragment.itemPositions.clear();
    int index = 0;

    for( Iterator iter = visibleLayers.iterator(); iter.hasNext(); ++index )
    {
      MLGraphics gr = (MLGraphics)iter.next();
      fragment.itemPositions.put(gr, index);
    }
  }

  /**
   * selected holds the items checked before the list changed; items that are no longer visible are
   * dropped.
   */
  private void restoreSelection(ArrayList selected)
  {
    // Refresh selected items:
	  fragment.clearSelection();
    // Re-check the previously selected items that are still listed
    for( Iterator iter = selected.iterator(); iter.hasNext(); )
    {
      MLGraphics gl = (MLGraphics)iter.next();
      if( gl == null )
        continue;

      Integer obj = (Integer)fragment.itemPositions.get(gl);

      if( obj != null )
      {
        int index = obj;

        if( !fragment.multipleChoice )
        {
          selectedIndex = index;
        }

        fragment.listView.setItemChecked(index, true);

        if( !fragment.multipleChoice )
          fragment.listView.setSelection(index);
      }
    }
    fragment.notifyListener();
  }

  // Called on creation and whenever a new group becomes active
  void applyFilter()
  {
    // Collect selection:
    final ArrayList sel = new ArrayList();
    // Collected before visibleLayers is replaced, then restored item by item after reindexing.
    fragment.collectCheckedItems(sel);
    if( fragment.searchEdit == null )
    {
      visibleLayers = (ArrayList)allLayers.clone();

      rebuildIndex();

      // Refresh selected items:
      restoreSelection(sel);
      return;
    }

    // Refresh the filtered list:
    CharSequence text = fragment.searchEdit.getText();

    if( text.length() <= 0 )
    {
      // Filter is currently empty; show all items
      visibleLayers = (ArrayList)allLayers.clone();

      rebuildIndex();

      // Refresh selected items:
      restoreSelection(sel);
      return;
    }

    // The text is lowercased once, and each name is lowercased before contains, so the search text
    // BU matches the name Buoy.
    if( ignoreCase )
      text = text.toString().toLowerCase();

    ArrayList tempLayers = new ArrayList();

    // Linear search for the matching items
    for( Iterator iter = allLayers.iterator(); iter.hasNext(); )
    {
      // Each entry is cast to NavItem, because the filter matches on getName.
      final NavItem item = (NavItem)iter.next();
      if( item == null )
        continue;

      final boolean match = ignoreCase ? item.getName().toLowerCase(
        ).contains( text) :
        item.getName().contains(text);

      if( match )
      {
        tempLayers.add(item);
      }
    }

    visibleLayers = tempLayers;

    rebuildIndex();

    // Refresh selected items:
    restoreSelection(sel);
  }


  /**
   * A null group empties the list; otherwise the items of the fragment's type are collected from
   * the group, and then the filter and the checks are reapplied.
   */
  @Override
  public void onGroupSelected(MLGroup grp)
  {
    ArrayList objs = new ArrayList();

    if( grp != null )
    {
      grp.collectInstances(fragment.objectsType, objs);
    }

    allLayers = objs;
    applyFilter();
    notifyDataSetChanged();
  }

  /**
   * Updates within a group leave the list untouched.
   */
  @Override
  public void onGroupUpdated(MLGroup grp)
  {
  }

  @Override
  public int getCount()
  {
    return( visibleLayers.size() );
  }

  @Override
  public Object getItem(int position)
  {
    return( visibleLayers.get(position) );
  }

  @Override
  public long getItemId(int position)
  {
    return( position );
  }

  /**
   * Only LayoutItem entries get a row; for any other entry the returned view is null.
   */
  @Override
  public View getView(int index, View convertView, final ViewGroup parent)
  {
	  
	  final MLGraphics gra = (MLGraphics) visibleLayers.get(index);
	  
	  View myView=null;
	  if (gra!=null && gra instanceof LayoutItem) {
     
      
      final int layoutId = ((LayoutItem) gra).getLayoutId();
      
      LayerViewHolder holder = null;
	  // A recycled view is kept only when its holder was built from the same layout id; an item
	  // with a different layout discards it and inflates a new one.
	  if( convertView != null )
	  { // Reuse the view only if it was built from the same layout
	    final LayerViewHolder tag = (LayerViewHolder)convertView.getTag();
	    if (tag!=null && layoutId==tag.layoutId) holder=tag; else convertView=null;
      }
	  if (holder == null )
	  {   // No suitable view was found, create a new one
		  
		  convertView=fragment.getActivity().getLayoutInflater().inflate(layoutId, parent, false);
		  
		  holder = new LayerViewHolder(this,convertView,layoutId);
	  
		  // Store the holder in the newly created view
	     convertView.setTag(holder);
      }
      holder.bind(index);
      myView=convertView;
	  }
    
  return (myView);
  
  }
}
