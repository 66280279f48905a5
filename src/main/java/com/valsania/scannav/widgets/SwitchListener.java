/*
 * Callback that reports a switch view's new checked state.
 */
package com.valsania.scannav.widgets;

public interface SwitchListener {
	void onCheckedChanged(final SwitchView aView, boolean isChecked);
}
