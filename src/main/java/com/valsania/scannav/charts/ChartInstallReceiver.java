/*
 * Reloads the fragment's chart list when the chart installer's results broadcast arrives with
 * operation 0. A missing operation extra also defaults to 0, and any other action or operation is
 * ignored.
 */
package com.valsania.scannav.charts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChartInstallReceiver extends BroadcastReceiver
{
    final ChartsListFragment fragment;
    
    ChartInstallReceiver(ChartsListFragment fragment)
    {
        this.fragment=fragment;
    }
    @Override
    public void onReceive(Context context,Intent intent)
    {
        String state = intent.getAction();
        if(  "com.valsania.scannav.services.chartinstaller.results".equals(state) &&
                 intent.getIntExtra("operation", 0)==0)
        {
            fragment.reloadList();
        }
    }
}
