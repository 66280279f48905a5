/*
 * Toggles the track dialog's comments field between gone and visible. The optional toggle button's
 * icon is swapped to match: minimize while shown, expand while hidden.
 */
package com.valsania.scannav;

import android.view.View;
import android.widget.ImageButton;

class TrackCommentToggleListener implements View.OnClickListener
{
	final ImageButton	toggleButton;

	final TrackDialog	dialog;

	TrackCommentToggleListener(final TrackDialog dialog, ImageButton toggleButton)
	{
		this.dialog = dialog;
		this.toggleButton = toggleButton;
	}

	@Override
	public void onClick(View v)
	{
		// Any state other than GONE, including INVISIBLE, counts as shown, so the click hides the
		// field.
		if (this.dialog.commentsEdit.getVisibility() == View.GONE)
		{
			if (this.toggleButton != null)
				this.toggleButton.setImageResource(R.drawable.ico_minimize);
			this.dialog.commentsEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			if (this.toggleButton != null)
				this.toggleButton.setImageResource(R.drawable.ico_expand);
			this.dialog.commentsEdit.setVisibility(View.GONE);
		}
	}
}
