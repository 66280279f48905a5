/*
 * Callback for when a graphics group is selected or updated.
 */
package com.valsania.scannav;

import com.valsania.scannav.graphics.MLGroup;

public interface GroupListener {
  void onGroupSelected(MLGroup group);
  void onGroupUpdated(MLGroup group);
}
