/*
 * File filter that accepts directories only; the adapter passed to the constructor is ignored.
 */
package com.valsania.scannav.charts;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter
{

    @SuppressWarnings("unused")
    DirectoryFilter(ChartsAdapter adapter)
    {
        
    }
    @Override
    public boolean accept(File pathname)
    {
        return pathname.isDirectory();
    }
}
