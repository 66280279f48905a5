/*
 * Accepts only directories, so the chart library dialog lists subfolders and never files.
 */
package com.valsania.scannav;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {
  DirectoryFilter(ChartLibDialog dialog) {
  }
  
  @Override
  public boolean accept(File pathname) {
    return pathname.isDirectory();
  }
}
