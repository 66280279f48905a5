/*
 * Accepts only names ending in ".snmap"; the match is case-sensitive and ignores the directory.
 */
package com.valsania.scannav;

import java.io.File;
import java.io.FilenameFilter;

class SnmapFileFilter implements FilenameFilter {
  SnmapFileFilter(ScanNavActivity scanNavActivity) {
  }

  @Override
  public boolean accept(File dir, String name) {
    return name.endsWith(".snmap");
  }
}
