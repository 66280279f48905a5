/*
 * Holds a file's cached digest, with the length and modification time it was computed for.
 */
package com.valsania.scannav.geo;

import java.io.File;

class FileDigestEntry {
	long lastModified;
	long length;
	String digest;
	
	FileDigestEntry(Md5Checker md5Checker, File file, String digest) {
		this.digest = digest;
		length = file.length();
		lastModified = file.lastModified();
	}
	
}
