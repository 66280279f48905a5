package com.valsania.scannav;

/**
 * Receives an item picked from a source, with shift state, and checkbox toggles.
 */
public interface SelectionCallback {
  public void onSelected(Object source, Object selected, boolean shiftPressed);
  public void onToggled(Object source, boolean checked);
}
