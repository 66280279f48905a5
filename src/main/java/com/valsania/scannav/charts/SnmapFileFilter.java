/*
 * Accepts only names ending in .snmap; neither the directory nor the pack plays any part.
 */
package com.valsania.scannav.charts;

import java.io.File;
import java.io.FilenameFilter;

class SnmapFileFilter implements FilenameFilter {
   SnmapFileFilter(ChartPack pack) {
   }

   @Override
   public boolean accept(File dir, String filename) {
      return filename.endsWith(".snmap");
   }
}
