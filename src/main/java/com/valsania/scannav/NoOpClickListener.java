/*
 * A dialog button listener that does nothing on click; the activity passed to its constructor is
 * ignored.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener
{

	NoOpClickListener(ScanNavActivity instance)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}

}
