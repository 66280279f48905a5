/*
 * Checks a file against an expected size and MD5 hex digest, caching computed digests in a map
 * keyed by File and shared by all instances. A cache entry is reused only while the file's length
 * and modification time still match; otherwise it is dropped and the digest is recomputed by
 * reading the whole file.
 */
package com.valsania.scannav.geo;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Md5Checker {
	private static HashMap digestCache;
	
	public Md5Checker() {
		if (digestCache == null)
			digestCache = new HashMap();
	}

	private static String computeMd5(File file) {
		String stringDigest = null;
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", "Exception while getting MD5 digest", e);
			return null;
		}

		InputStream fileIs;
		try {
			fileIs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.e("MD5", "Exception while getting FileInputStream", e);
			return null;
		}

		try {
			byte[] buffer = new byte[8192];
			int read = 0;
			while ((read = fileIs.read(buffer)) > 0) {
				md5.update(buffer, 0, read);
			}
			byte[] md5SumBytes = md5.digest();
			// Signum 1 keeps the value positive. toString(16) drops leading zeros, so the next
			// line left-pads the result to 32 hex digits.
			BigInteger bigInt = new BigInteger(1, md5SumBytes);
			stringDigest = bigInt.toString(16);
			// Fill to 32 chars
			stringDigest = String.format("%32s", stringDigest).replace(' ', '0');
			
		} catch (IOException e) {
			// On a read error stringDigest stays null, which verifyFile treats as a failed check.
			Log.e("MD5", "Exception while Reading file", e);
		} finally {
			try {
				fileIs.close();
			} catch (IOException e) {
				Log.e("MD5", "Exception on closing MD5 input stream", e);
			}
		}
		return stringDigest;

	}
	
	private String getCachedDigest(File file) {
		synchronized (digestCache) {
			FileDigestEntry digestEntry = (FileDigestEntry)digestCache.get(file);
			if (digestEntry == null)
				return null;
			// Any change to length or timestamp invalidates the entry.
			boolean match = file.length() == digestEntry.length && file.lastModified() == digestEntry.lastModified;
			if (!match) {
				digestCache.remove(file);
				return null;
			}
			return digestEntry.digest;
		}
	}

	public boolean verifyFile(File file, long size, String validDigest) {
		if (!file.exists()) {
			Log.v("MD5", "checkSizeAndMD5: " + file.getName() + " does not exist");
			return false;
		}
		
		if (size > 0  &&  file.length() != size) {
			Log.v("MD5", "checkSizeAndMD5: " + file.getName() + " has Different size");
			Log.v("MD5", "Expected size: " + size);
			Log.v("MD5", "Real size: " + file.length());
			return false;
		}
		// With a positive size and no digest, a size match alone passes. With a size of 0 or less,
		// the size is ignored and a digest is required.
		if (size > 0  &&  TextUtils.isEmpty(validDigest)) {
			// File has matching size, nothing to check
			return true;
		}
		
		boolean resultado = false;
		
		if (!TextUtils.isEmpty(validDigest)) {
			String calculatedMD5;
			synchronized (digestCache) {
				calculatedMD5 = getCachedDigest(file);
				if (calculatedMD5 == null) {
					calculatedMD5 = computeMd5(file);				
					if (calculatedMD5 == null) {
						Log.e("MD5", "calculatedMD5 null");
						return false;
					}
					synchronized (digestCache) {
						digestCache.put(file, new FileDigestEntry(this, file, calculatedMD5));
					}
				}
			}
			Log.v("MD5", "Calculated digest: " + calculatedMD5);
			Log.v("MD5", "Provided digest: " + validDigest);
			// The comparison ignores case, so an upper-case expected digest matches the lower-case
			// computed one.
			resultado = calculatedMD5.equalsIgnoreCase(validDigest);
		} else {
			// Reaching here means the digest is empty and the size was not positive, so nothing
			// can be checked and the result is false.
			Log.e("MD5", "checkMD5: string empty or updateFile null");
		}

		return resultado;

	}
}
