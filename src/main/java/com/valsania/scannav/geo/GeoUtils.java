package com.valsania.scannav.geo;

import android.util.Log;

import java.util.Locale;

public class GeoUtils {
	/**
	 * Normalizes to 0..360 and mirrors values above 180 into the S or W hemisphere. For example
	 * -33.5 becomes 326.5, which prints as 33°30,000'S. axis 1 means latitude; any other axis
	 * means longitude.
	 */
	static String formatDms(double latlonDeg, int axis) {
		latlonDeg %= 360;
		if (latlonDeg < 0) {
			latlonDeg += 360;
		}
		boolean above180 = latlonDeg > 180.0;
		if (above180)
			latlonDeg = 360.0 - latlonDeg;
		int hemisphere;
		int degreeDigits;
		if (axis == 1) {
			// Latitude
			hemisphere = above180 ? 'S' : 'N';
			degreeDigits = 2;
		} else {
			// Longitude
			hemisphere = above180 ? 'W' : 'E';
			degreeDigits = 3;
		}
		 int[] dmsv = toDegreesMinutesSeconds(latlonDeg);

		// The inner format builds a pattern such as "%02d°%02d,%03d'%c". Longitude pads degrees to
		// 3, so 2.25 gives 002°15,000'E.
		return String.format(String.format(Locale.US, "%%0%dd°%%02d,%%0%dd'%%c", degreeDigits, 3), dmsv[0], dmsv[1],  dmsv[2], (char)hemisphere);		
	}
	
	public static String formatLatitude(double latDeg) {
		return formatDms(latDeg, 1);
	}
	public static String formatLongitude(double lonDeg) {
		return formatDms(lonDeg, 2);
	}
	public static String formatMercatorPoint(double xMeters, double yMeters) {
		String msg;
		msg = formatDms(GeoUtils.mercatorYToLat(yMeters), 1);
		msg += " / " + formatDms(GeoUtils.metersToDegrees(xMeters), 2);
		return msg;
	}
	public static String formatLatLon(double lonDeg, double latDeg) {
		String msg;
		msg = formatDms(latDeg, 1);
		msg += " / " + formatDms(lonDeg, 2);
		return msg;
	}

	public static String formatPoint(LatLon point) {
		return formatLatLon(point.lon, point.lat);
	}
	
	public static double distanceNauticalMiles(LatLon p1, LatLon p2) {
		double lat1 = Math.toRadians(p1.lat);
		double lat2 = Math.toRadians(p2.lat);
		double dLon = Math.toRadians(p1.lon - p2.lon);
		// Spherical law of cosines. Rounding can push the acos argument past ±1 for very close
		// points, which yields NaN and is reported as 0 below.
		double directDist = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon));
		// 3437.7468 is 10800/π: one nautical mile per minute of arc.
		directDist = directDist * 3437.746770784939;// earth radius in nautical miles
		
		if (Double.isNaN(directDist)) {
			Log.e("GCMilesDistanceLL", "Warning: Not a number!!");
			return 0;
		}
		
		return directDist;
	}

	/**
	Spherical Mercator used in projecting to the slippy map tiles for Google maps, Yahoo! maps, Open Street Map, etc. is thus:

	  x = λ
	  y = ln tan ( π /4 + φ /2)

	where λ is longitude, φ is latitude, and both are measured in radians.

	To scale [-π; π] interval on both axes to [0; 1] (and convert coordinate system orientation to that used by typical computer displays), these coordinates can be further converted like so:

	  x' = 0.5 + x /(2 π)
	  y' = 0.5 − y /(2 π)

	 */

	public static double latToMercatorY(double lat) {
		// Find Y from latitude, as per formula
		return -Math.log(Math.tan((Math.PI /4 + Math.toRadians(lat) / 2))) * 6378137.0;
	}

	/**
	 * Inverse of latToMercatorY. Y is negated, so northern latitudes give negative Y. 6378137 is
	 * the WGS84 semi-major axis.
	 */
	public static double mercatorYToLat(double mercatorY) {
		// Find latitude from Y, as per formula
		return -Math.toDegrees(2 * Math.atan(Math.exp(mercatorY/6378137.0)) - Math.PI/2);
	}
	/**
	 * Arc length along the equator: 1° ≈ 111319.49 m.
	 */
	public static double degreesToMeters(double degrees) {
		return Math.toRadians(degrees) * 6378137.0;
	}
	public static double metersToDegrees(double meters) {
		return Math.toDegrees(meters / 6378137.0);
	}

	/**
	 * Rhumb-line bearing from a to b in degrees, 0 north and 90 east, within 0..360.
	 */
	public static double bearing(LatLon a, LatLon b) {
		double lon1 = a.lon, lat1 = a.lat;
		double lon2 = b.lon, lat2 = b.lat;

		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		lon1 = Math.toRadians(lon1);
		lon2 = Math.toRadians(lon2);
		
		// When longitudes are more than 180° apart, one moves by a full turn. The bearing then
		// crosses the 180th meridian the short way.
		if (Math.abs((lon1 - lon2) % (2* Math.PI)) > Math.PI) {
			//Sum 2 * PI to the lower one
			if (lon1 < lon2)
				lon1 += 2* Math.PI;
			else 
				lon2 += 2* Math.PI;
		}
			
	    double dLon = lon1 - lon2;
	    double dPhi = Math.log(
	                    Math.tan(lat2/2+Math.PI/4)/Math.tan(lat1/2+Math.PI/4));
	    // 0.0 minus the angle: due north gives 0, not -0 (which would print as -00).
	    double angle = 0.0 - Math.toDegrees(Math.atan2(dLon,dPhi)%(2*Math.PI));
	    if(angle < 0) angle = 360 + angle;
	    
	    return angle;
	}

	/**
	 * Returns degrees, minutes, thousandths of a minute, and 1 if the value was mirrored above
	 * 180. Values are truncated, so 10.9999999 gives 10°59,999'.
	 */
	static int[] toDegreesMinutesSeconds(double dec) {
		dec %= 360;
		if (dec < 0) {
			dec += 360;
		}
		boolean mayor180 = dec > 180.0;
		if (mayor180)
			dec = 360.0 - dec;

		int[] coord = new int[4];
		
		coord[0] = (int) dec;
		dec = (dec - coord[0]) * 60;
		coord[1] = (int) dec;
		dec = (dec - coord[1]) * 1000;
		coord[2] = (int) dec;
		coord[3] = mayor180 ? 1 : 0;
		
		return  coord;
	}

}
