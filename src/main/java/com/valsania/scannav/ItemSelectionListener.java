/*
 * Callback contract through which list views report a picked item together with their current
 * selection.
 */
package com.valsania.scannav;

public interface ItemSelectionListener {
  /**
   * Called when an item is picked, with flags saying what to do with it and the collector of the
   * current selection.
   */
  public boolean onItemSelected(Object item, int flags, ListCollector selection);
}
