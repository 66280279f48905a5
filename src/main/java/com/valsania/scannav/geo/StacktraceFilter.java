/*
 * Filename filter accepting only names that end in ".stacktrace", regardless of directory.
 */
package com.valsania.scannav.geo;

import java.io.File;
import java.io.FilenameFilter;

class StacktraceFilter implements FilenameFilter {
    StacktraceFilter(ErrorReporter reporter) {

    }

    @Override
    public boolean accept(File dir, String name) {
        return (name.endsWith(".stacktrace"));
    }
}
