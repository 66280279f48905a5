/*
 * FileFilter that accepts an entry only when File.isDirectory reports it as a directory.
 */
package com.valsania.scannav.widgets;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    /**
     * Accepts directories only.
     */
    DirectoryFilter() {
    }

    @Override
    public boolean accept(File f) {
        
        return f.isDirectory();
    }
}
