/*
 * Accepts a file for chart loading purely by its name ending exactly in lower-case ".snmap",
 * whatever the directory.
 */
package com.valsania.scannav.charts;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Same ".snmap" filter, case-sensitive; used by loadCustom.
 */
class CustomPackFileFilter implements FilenameFilter {
   CustomPackFileFilter(ChartPack pack) {
   }

   @Override
   public boolean accept(File dir, String filename) {
      return filename.endsWith(".snmap");
   }
}
