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
		// openOnlineDocumentation fills this buffer, and its text is shown in the failure message.
		StringBuilder filePath = new StringBuilder();
		if (!this.activity.openOnlineDocumentation(filePath))
			ScanNavActivity.showTitledMessage(filePath.toString(), "Unable to extract documentation");
	}
}
