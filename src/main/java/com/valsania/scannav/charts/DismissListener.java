/*
 * Dialog button listener that does nothing, so pressing the button only dismisses the dialog; the
 * adapter argument is ignored.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener
{
    @SuppressWarnings("unused")
    DismissListener(ChartsAdapter adapter)
    {
        
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        
    }
}
