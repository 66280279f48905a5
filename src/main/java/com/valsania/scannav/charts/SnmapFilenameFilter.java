/*
 * Accepts only file names ending in .snmap, compared case-sensitively, so browseFolder loads just
 * those files.
 */
package com.valsania.scannav.charts;

import java.io.File;
import java.io.FilenameFilter;

class SnmapFilenameFilter implements FilenameFilter {
  SnmapFilenameFilter(ChartCatalog catalog){
    
  }

  public boolean accept(File dir, String name) {
    return name.endsWith(".snmap");
  }
}
