package com.valsania.scannav;

import java.util.Comparator;

class ChartLibNameComparator implements Comparator {
  ChartLibNameComparator(ChartLibDialog dialog) {
  }
  
  @Override
  public int compare(Object lhs, Object rhs) {
    ChartLibEntry f1 = (ChartLibEntry)lhs;
    ChartLibEntry f2 = (ChartLibEntry)rhs;
    // Identical references compare equal and nulls sort first. Otherwise display names are
    // compared, case-sensitive.
    return f1 == f2 ? 0 : f1 == null ? -1 : f2 == null ? 1 : f1.getName().compareTo(f2.getName());
  }
}
