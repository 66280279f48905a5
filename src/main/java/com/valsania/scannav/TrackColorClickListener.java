/*
 * On click, opens a color picker seeded with the track dialog's current color and registers that
 * dialog to receive the chosen color. The alpha slider and hex entry are turned on only when the
 * dialog's flags enable them.
 */
package com.valsania.scannav;

import android.view.View;

class TrackColorClickListener implements View.OnClickListener
{
	final TrackDialog	dialog;

	TrackColorClickListener(TrackDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		net.margaritov.preference.colorpicker.ColorPickerDialog picker = new net.margaritov.preference.colorpicker.ColorPickerDialog(this.dialog.getContext(), this.dialog.color);
		picker.setOnColorChangedListener(this.dialog);
		if (this.dialog.alphaEnabled)
			picker.setAlphaSliderVisible(true);
		if (this.dialog.hexEnabled)
			picker.setHexValueEnabled(true);
		picker.show();
	}
}
