/*
 * Contract for adding objects of a requested class to a caller's list.
 */
package com.valsania.scannav;

import java.util.ArrayList;

public interface ListCollector {
  int collect(Class searchedClass, ArrayList collected);
}
