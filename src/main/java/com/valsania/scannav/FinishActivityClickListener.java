/*
 * A view click listener whose only action is to finish the PermissionsActivity it was built with.
 */
package com.valsania.scannav;

import android.view.View;

class FinishActivityClickListener implements View.OnClickListener
{
	final PermissionsActivity	activity;

	FinishActivityClickListener(final PermissionsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		this.activity.finish();
	}
}
