/*
 * Frame layout that reports a checked state and shows it by painting its background with a
 * settable ARGB colour, or transparent when unchecked.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
	boolean checked = false;
	int     checkedColor = 0x40ffffff;
	
	public void setCheckedColor(int argbcolor) {
		checkedColor = argbcolor;
	}
	
	public CheckableFrameLayout(Context context) {
		super(context);
	}
	public CheckableFrameLayout(Context context, AttributeSet attribs) {
		super(context, attribs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change repaints, so a colour given to setCheckedColor appears at the next
		// change of state.
		if (this.checked!=checked) {
			this.checked = checked;
			setBackgroundColor(checked ? checkedColor : Color.TRANSPARENT);
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
