/*
 * A dialog button listener that asks the activity to open its online documentation. Failure
 * reasons are collected in a buffer, and if the call returns false, that text is shown under a
 * fixed title.
 */
package com.valsania.scannav;

import android.content.DialogInterface;

class DocumentationClickListener implements DialogInterface.OnClickListener
{
	final ScanNavActivity activity;

	DocumentationClickListener(final ScanNavActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		StringBuilder errors = new StringBuilder();
		if (!this.activity.openOnlineDocumentation(errors))
			ScanNavActivity.showTitledMessage(errors.toString(), "Unable to extract documentation");
	}
}
