/*
 * Groups navigation items by class name into LayerList entries and shows them as three-state rows.
 * On OK it stores the default layer and enables or disables the items of each changed layer. The
 * constructor builds and sorts layers before creating the adapter; the row listeners then change
 * entry states and changed flags, which onClick reads. Cancel does not touch the items.
 */
package com.valsania.scannav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.NavItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class LayersDialog extends AlertDialog implements
  DialogInterface.OnClickListener
{
  EditText defaultLayerText = null;
  ListView layerList = null;
  LayerListAdapter adapter = null;
  /**
   * Sorted LayerList entries, one per distinct class name; the adapter and the row listeners index
   * into it by row position.
   */
  ArrayList layers = null;

  protected LayersDialog(Context context, ArrayList gl)
  {
    super(context);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(
      Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.diallayers, null);

    setView(view);
    // Maps each class name to its entry so that items sharing a class name land in one LayerList;
    // null names are grouped with empty names.
    final HashMap groupNames=new HashMap();
    layers = new ArrayList();
    // Collect only the layers
    for( Iterator iter = gl.iterator(); iter.hasNext(); )
    {
      MLGraphics g = (MLGraphics)iter.next();

      // Items that are not NavItem instances are skipped and get no layer.
      if( !NavItem.class.isAssignableFrom(g.getClass()) )
        continue;

      NavItem ni = (NavItem)g;
      String cn=ni.getClassName();
      if (cn==null) cn="";
      LayerList layer = (LayerList)groupNames.get(cn);

      if( layer == null )
      {
    	  layer = new LayerList(this,cn);
        
        groupNames.put(cn, layer);
        
        // Entries are added in first-seen order and sorted by LayerNameComparator afterwards.
        layers.add(layer);
      }

      layer.addEntry(ni);
    }
    final Comparator c= new LayerNameComparator(this);
    Collections.sort(layers, c);
    
    if( adapter != null )
    {
      adapter.notifyDataSetChanged();
    }
    
    
    

    setTitle(R.string.diallayers_title);

    defaultLayerText = (EditText)view.findViewById(R.id.eddeflayer);

    // The layout may lack this field, which is why every user of defaultLayerText checks for null.
    if( defaultLayerText != null )
    {
      defaultLayerText.setText(MLPreferences.getDefaultLayer());
    }

    layerList = (ListView)view.findViewById(R.id.listlayers);

    adapter = new LayerListAdapter(this);

    layerList.setAdapter(adapter);
    layerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    layerList.setOnItemLongClickListener( new LayerItemLongClickListener(this));
    
    setButton(BUTTON_POSITIVE, context.getText(R.string.ok_button), this);
    setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_button), this);
    // Touching outside does not dismiss the dialog, so a stray touch cannot discard the row edits.
    setCanceledOnTouchOutside(false);
  }

  public void onClick(DialogInterface dlg, int button)
  {
    if( button == BUTTON_POSITIVE )
    {
      if( defaultLayerText != null )
      {
        // The text is stored both in memory and under the deflayer key in the default shared
        // preferences.
        final String defLayer = defaultLayerText.getText().toString();

        MLPreferences.defaultLayer = defLayer;

        // Commit changes to the settings
        Context ctx = ScanNavActivity.getAppContext();

        // Without an app context only the in-memory value changes.
        if( ctx != null )
        {
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
          SharedPreferences.Editor pe = sp.edit();
          pe.putString("deflayer", defLayer);
          pe.apply();
        }
      }

      final Iterator iter = layers.iterator();

      while( iter.hasNext() )
      {
        LayerList layer = (LayerList)iter.next();
        final int state = layer.state;

        // Untouched layers and state 0 leave their items as they are; state 2 enables every item
        // of the layer, and any other nonzero state disables them.
        if( layer.changed && state != 0 )
        {
          final boolean toEnable = state == 2;

          // Apply the chosen state to every item of the changed layer
          for( final Iterator li = layer.iterator(); li.hasNext(); )
          {
            ( (NavItem)li.next() ).setEnabled(toEnable);
          }

          layer.changed = false; // Reset for next run-cycle
        }
      }

      // The view is refreshed once, after all layers have been applied.
      ScanNavActivity.refreshNavView();
    }
  }

}
