/*
 * Routes popup menu clicks to the fragment's handleMenuItem, whose result tells the menu whether
 * the click was handled.
 */
package com.valsania.scannav.charts;

import android.view.MenuItem;
import android.widget.PopupMenu;

class ChartMenuListener implements PopupMenu.OnMenuItemClickListener
{
    final ChartsListFragment fragment;
    
    ChartMenuListener(ChartsListFragment fragment)
    {
        this.fragment=fragment;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        return fragment.handleMenuItem(item);
    }
}
