/*
 * FileFilter that narrows a directory listing to subdirectories, deciding each entry solely by
 * File.isDirectory.
 */
package com.valsania.scannav;

import java.io.File;
import java.io.FileFilter;

class PreferencesDirectoryFilter implements FileFilter
{
  PreferencesDirectoryFilter(final MLPreferences preferences)
  {
  }

  /**
   * Only directories pass; plain files and paths that don't exist are rejected.
   */
  public boolean accept(File path)
  {
    if( !path.isDirectory() )
      return ( false );

    return ( true );
  }
  
}
