/*
 * Runs on the given looper. For message code 10 it asks ChartsListFragment to update this
 * fragment's view; any other code is ignored.
 */
package com.valsania.scannav.charts;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ChartsHandler extends Handler
{
    final ChartsListFragment fragment;
    ChartsHandler(ChartsListFragment fragment,Looper myLooper)
    {
        super(myLooper);
        this.fragment=fragment;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        case 10: // update the view
            ChartsListFragment.updateView(fragment);
            break;
        default:
            String message=String.format("Unexpected message in ChartsListFragment: %d", msg.what);
            break;
        }
    }
}
