/*
 * Accepts any file whose name ends in .snmap or .mlb, whatever its directory; it keeps the manager
 * passed in.
 */
package com.valsania.scannav.charts;

import java.io.File;
import java.io.FilenameFilter;

class SnmapMlbFilter implements FilenameFilter {
   final ChartDownloadManager controller;

   SnmapMlbFilter(ChartDownloadManager manager) {
      this.controller = manager;
   }

   @Override
   public boolean accept(File dir, String filename) {
      return filename.endsWith(".snmap") || filename.endsWith(".mlb");
   }
}
