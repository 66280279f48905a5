/*
 * Formats durations as hours, minutes and seconds, and hands out lazily created date formatters
 * held in static fields and shared by every caller.
 */
package com.valsania.scannav.geo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormats {
	static DateFormat isoFormat = null;
	static DateFormat defaultFormat = null;

	public static String formatDuration(long millis) {
		long seconds, minutes, hours;
		// Example: 3725000 ms gives 1 hour, the remaining 125000 ms give 2 minutes, and 5 seconds
		// are left, so the result is 01:02:05. Hours are not capped at 24.
		hours = millis / (1000 * 60 * 60);
		millis -= hours * (1000 * 60 * 60);

		minutes = millis / (1000 * 60);
		millis -= minutes * (1000 * 60);

		seconds = millis / (1000);
		return String.format(Locale.US, "%02d:%02d:%02d",hours, minutes, seconds);
	}
	
	public static DateFormat getIsoFormat() {
		if (isoFormat == null) {
			isoFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
			isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return isoFormat;
	}

	public static DateFormat getDefaultFormat() {
		if (defaultFormat == null)
			defaultFormat =  SimpleDateFormat.getInstance();
		return defaultFormat;
	}
}
