package com.valsania.scannav;

import java.util.Comparator;

class LayerNameComparator implements Comparator {
  LayerNameComparator(LayersDialog dialog) {
  }
  
  @Override
  public int compare(Object lhs, Object rhs) {
    LayerList f1 = (LayerList) lhs;
    LayerList f2 = (LayerList) rhs;
    // Nulls sort first, then raw names are compared case-sensitively.
    return f1 == f2 ? 0 : f1 == null ? -1 : f2 == null ? 1 : f1.getName().compareTo(f2.getName());
  }
}
