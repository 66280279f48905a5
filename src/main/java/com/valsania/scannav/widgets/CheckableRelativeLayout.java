/*
 * Relative layout holding a checked flag, shown as a semi-transparent grey background that is
 * removed when unchecked.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	
	public CheckableRelativeLayout(Context context, AttributeSet attribs) {
		super(context, attribs);
	}

	private boolean checked;
	
	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Each call replaces the background, even when the state is unchanged, so any background
		// from the layout is lost on the first call.
		this.checked = checked;
		setBackgroundDrawable(checked ? new ColorDrawable(0x80a0a0a0) : null);	// 0x80a0a0a0 - (semi-transparent) grey
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
