/*
 * Orders chart-library entries by getName, placing a null entry before any other; the dialog
 * argument is not kept.
 */
package com.valsania.scannav;

import java.util.Comparator;

class ChartLibNameComparator implements Comparator {
  ChartLibNameComparator(ChartLibDialog dialog) {
  }
  
  @Override
  public int compare(Object lhs, Object rhs) {
    ChartLibEntry left = (ChartLibEntry)lhs;
    ChartLibEntry right = (ChartLibEntry)rhs;
    return left == right ? 0 : left == null ? -1 : right == null ? 1 : left.getName().compareTo(right.getName());
  }
}
