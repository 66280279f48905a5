package com.valsania.scannav;

public interface ItemVisitor {
  /**
   * Called for each item with its nesting depth and a collector.
   */
  public boolean visit(Object o, int depth, ListCollector collector);
}
