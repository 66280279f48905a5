/*
 * Handles taps and long presses on the fragment's chart list. A long press stores a start position
 * in fragment.lastPosition. The next tap or long press applies that start item's check state to
 * the range up to the new position, and a tap then clears the start. A tap also selects the item
 * in the adapter and refreshes the tapped pack's file count before redrawing.
 */
package com.valsania.scannav.charts;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.valsania.scannav.MLPreferences;

import java.io.File;

class ChartItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    final ChartsListFragment fragment;
    ChartItemClickListener(ChartsListFragment fragment)
    {
        this.fragment=fragment;
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
    {
        if(fragment.lastPosition!=-1)
        {
            boolean checked = fragment.listView.isItemChecked(fragment.lastPosition);
            fragment.setCheckedRange(fragment.lastPosition, position, checked);
        }
        ChartsAdapter adapter=fragment.adapter;
        adapter.selectedPosition=position;
        {
            try
            {
                String chartsFolder = MLPreferences.getDefaultChartsDir();
                File chartsDir=new File(chartsFolder);
                // visibleItems holds raw objects. A non-ChartPack item throws ClassCastException,
                // which is logged, and the tap still selects it.
                ChartPack chart=(ChartPack)adapter.visibleItems.get(position);
                chart.refreshFileCount(chartsDir);
            }
            catch(Exception ex)
            {
                Log.e("select","Internal error: Not a SnMapPack entry!",ex);
            }
        }
        adapter.notifyDataSetChanged();
        fragment.lastPosition=-1;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3)
    {
        if (fragment.lastPosition != -1)
        {
            boolean checked = fragment.listView.isItemChecked(fragment.lastPosition);
            fragment.setCheckedRange(fragment.lastPosition, position,checked);
        }

        fragment.lastPosition = position;
        // Returning true consumes the long press, so no tap is delivered after it.
        return true;
    }
    
}
