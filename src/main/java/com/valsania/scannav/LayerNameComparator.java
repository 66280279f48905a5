/*
 * Orders layer lists by their raw name, not their display name, placing a null list before any
 * other.
 */
package com.valsania.scannav;

import java.util.Comparator;

class LayerNameComparator implements Comparator {
  LayerNameComparator(LayersDialog dialog) {
  }
  
  @Override
  public int compare(Object lhs, Object rhs) {
    LayerList left = (LayerList) lhs;
    LayerList right = (LayerList) rhs;
    return left == right ? 0 : left == null ? -1 : right == null ? 1 : left.getName().compareTo(right.getName());
  }
}
