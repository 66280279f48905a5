package com.valsania.scannav.geo;

/**
 * Reference ellipsoid plus XYZ shift and angular offsets, used to move points onto WGS84.
 */
public class Datum {
	private static final Datum WGS84 = new Datum(6378137.000, 298.257223563);

	double semiMajorAxis  = 6378137.000d;
	double flattening  = 0.0033528106647474805d; // (semiMajorAxis - semiMinorAxis) / semiMajorAxis
	double semiMinorAxis;
	double eccentricitySquared  = 0.0033528106647474805d; //  2*f - f*f  (eccentricity^2)
	
	int shiftX = 0;  // En metros
	int shiftY = 0;
	int shiftZ = 0;
	
	double latOffset = 0;
	double lonOffset = 0;
	
	Datum(double semiMajorAxis, double invFlattening) {
		this.semiMajorAxis = semiMajorAxis;
		this.flattening = 1 / invFlattening;		
		// This is b = a(1 - f). For WGS84, 6378137 × 297.257223563 / 298.257223563 ≈ 6356752.314
		// m.
		this.semiMinorAxis = semiMajorAxis * (invFlattening - 1) / invFlattening;//  a * (1 - f)
		this.eccentricitySquared = (2 * flattening) - (flattening * flattening);
	}
	
	/**
	 * Shifts the point in place from this datum to WGS84
	 * (abridged Molodensky formula).
	 *
	 * @param point point to convert
	 * @return true if the datum differs from WGS84 and the point was converted
	 */ 
	public boolean transform(LatLon point) {
		Datum from = this;
		Datum to = WGS84;

		// equals is not overridden, so only the WGS84 instance itself short-circuits. Other datums
		// are compared field by field, with a 1e-6 tolerance on the doubles.
		boolean mismatch =  !from.equals(to) &&
				(            from.semiMajorAxis != to.semiMajorAxis || 
						Math.abs(from.semiMinorAxis - to.semiMinorAxis) >= 0.000001 || 
						from.shiftX != to.shiftX || 
						from.shiftY != to.shiftY ||
						from.shiftZ != to.shiftZ || 
						Math.abs(from.latOffset - to.latOffset) >= 0.000001 || 
						Math.abs(from.lonOffset - to.lonOffset) >= 0.000001); 
		
		if (mismatch) {
			final double lambda = Math.toRadians(point.lon);
			final double phi = Math.toRadians(point.lat);

			// Ellipsoid A -> from
			// Ellipsoid B -> to
			final double a = from.semiMajorAxis;
			final double f = from.flattening;
			final double e2 = from.eccentricitySquared;

			double da = to.semiMajorAxis - a;
			double df = to.flattening - f;
			// Shifts are in meters, taken as source minus target.
			double dx = from.shiftX - to.shiftX;
			double dy = from.shiftY - to.shiftY;
			double dz = from.shiftZ - to.shiftZ;

			double sflat = Math.sin(phi);
			double cflat =  Math.cos(phi);
			double slon = Math.sin(lambda);
			double clon = Math.cos(lambda);

			double p;
			p = 1.0d - e2 * (sflat * sflat);
			double rn = a / Math.sqrt(p);        // Nu, prime vertical radius of curvature
			double p2 = 1.0d / (1.0d - f);        // Alpha + 1
			double rm = a * (1.0d - e2) / Math.pow(p, 1.5d);   // Rho, meridian radius of curvature

			// Ellipsoidal height is taken as zero for every point.
			double height = 0.0;
			double dlam = (-dx * slon + dy * clon) / ((rn + height) * cflat);
			// From here dlam is the final longitude in degrees, not a delta.
			dlam = Math.toDegrees(lambda + dlam);
			
			double dphi = (rm * p2 + rn / p2) * df * sflat * cflat +
					(e2 * rn * sflat * cflat * da / a +
					(dz * cflat + (-dx * sflat * clon - dy * sflat * slon)));

			dphi /= (rm + height);
			dphi = Math.toDegrees(phi + dphi);
			// Offsets are in arc-seconds; for example 36 seconds adds 0.01°.
			point.lon = dlam + (from.lonOffset - to.lonOffset) / 3600.0d;
			point.lat = dphi + (from.latOffset - to.latOffset) / 3600.0d;
		}
	
		return mismatch;
	}

	public Datum(double semiMajorAxis, double invFlattening, int shiftX, int shiftY, int shiftZ, double latOffset, double lonOffset) {
		this(semiMajorAxis, invFlattening);
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		this.shiftZ = shiftZ;
		this.latOffset = latOffset;
		this.lonOffset = lonOffset;
	}
	
}
