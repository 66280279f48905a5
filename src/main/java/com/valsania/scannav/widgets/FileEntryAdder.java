/*
 * Adds a FileDialog shortcut for a file's absolute path at most once per path, checking a
 * caller-supplied set of paths already added.
 */
package com.valsania.scannav.widgets;

import com.valsania.scannav.R;

import java.io.File;
import java.util.Set;

class FileEntryAdder {
    final FileDialog owner;
    final Set addedPaths;

    FileEntryAdder(FileDialog owner, Set addedPaths) {
        this.owner= owner;
        this.addedPaths = addedPaths;
    }

    public boolean addFile(File maybeAddedFile, String label) {
        // Returns false for a duplicate path, so callers can tell whether a shortcut was actually
        // added.
        if (addedPaths.contains(maybeAddedFile.getAbsolutePath())) {
            return false;
        } else {
            final String path = maybeAddedFile.getAbsolutePath();
            addedPaths.add(path);
            FileDialog.addShortcut(owner, label, R.drawable.sdcardw);
            owner.shortcutPaths.add(path);
            return true;
        }
    }
}
