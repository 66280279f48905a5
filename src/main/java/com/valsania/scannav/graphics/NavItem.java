/*
 * Named, commented, classed layout item whose enabled flag can be read and set.
 */
package com.valsania.scannav.graphics;

public interface NavItem extends LayoutItem {
	public String getComment();

	public String getName();

	public String getClassName();

	public boolean isEnabled();

	public void setEnabled(boolean enabled);
}
