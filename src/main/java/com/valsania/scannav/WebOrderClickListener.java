/*
 * Opens a web order page in the browser when the dialog button it is attached to is clicked. The
 * URL carries version, build and language, and adds the CP parameter only when licenseCode is not
 * empty. If no activity can handle the view intent, a toast reports the failure and the exception
 * is not rethrown.
 */
package com.valsania.scannav;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class WebOrderClickListener implements
	DialogInterface.OnClickListener {
	final ScanNavActivity activity;
	final String licenseCode;
	final String version;
	final int build;
	final String language;
	WebOrderClickListener(ScanNavActivity activity, String licenseCode, String version, int build, String language)
	{
		this.activity = activity;
		this.licenseCode = licenseCode;
		this.version = version;
		this.build = build;
		this.language = language;
	}	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String url;
		String cp = licenseCode;
		if (!"".equals(cp))
		{
			url = String.format("http://www.chartapp.example/Compagnon?version=%s&build=%d&LNG=%s&CP=%s", version, build, language, cp);
		}
		else
		{
			url = String.format("http://www.chartapp.example/Compagnon?version=%s&build=%d&LNG=%s", version, build, language);
		}
		Uri uri = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// ex.toString() puts the exception class and message into the toast text.
			ScanNavActivity.showToast("Unable to open Web page.\n" + ex.toString());
		}
	}
}
