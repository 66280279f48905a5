/*
 * Contract for row views that list adapters fill with an item and its selected state.
 */
package com.valsania.scannav;

/**
 * A list row view that shows one item; a row after the first may also get the item before it.
 */
public interface ListRow {
  public void showItemAfter(Object item, Object previous, boolean selected);
  public void showItem(Object item, boolean selected);
}
