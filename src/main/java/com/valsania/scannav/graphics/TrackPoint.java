/*
 * Holds one track sample with its position kept in projected form, latitude as a Mercator y and
 * longitude converted from degrees to meters through GeoUtils. toCoordinate and fillCoordinate
 * reverse those conversions to give degrees back. It also supplies the list-row layout used to
 * display it.
 */
package com.valsania.scannav.graphics;

import android.location.Location;

import com.valsania.scannav.R;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.LatLon;

import java.io.Serializable;

public class TrackPoint implements LayoutItem, Serializable {

    protected double latitude; // mercator y
    protected double longitude; // mercator x
    protected long time;   // time
    protected float speed; // speed
    protected float bearing; // bearing

    public TrackPoint(Location location) {
        longitude = GeoUtils.degreesToMeters(location.getLongitude());
        latitude = GeoUtils.latToMercatorY(location.getLatitude());
        time = location.getTime();
        // Bearing is copied as reported, while speed is converted below, so 5 m/s becomes 5 * 3600
        // / 1852, about 9.72 knots.
        bearing = location.getBearing();
        // m/s to knots
        speed = location.getSpeed() * 3600f / 1852f;
    }

    public float getBearing() {
        return bearing;
    }

    public LatLon toCoordinate() {

        LatLon latlon = new LatLon();
        fillCoordinate(latlon);

        return latlon;
    }

    /**
     * Writes into a caller-supplied LatLon, so callers can reuse one object instead of allocating
     * a new one as toCoordinate does.
     */
    public void fillCoordinate(LatLon dest) {

        dest.lat = GeoUtils.mercatorYToLat(latitude);
        dest.lon = GeoUtils.metersToDegrees(longitude);
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long l) {
        time = l;
    }

    /**
     * Arguments are degrees, converted as in the Location constructor.
     */
    public TrackPoint(double lon, double lat, long time) {

        latitude = GeoUtils.latToMercatorY(lat);
        longitude = GeoUtils.degreesToMeters(lon);

        this.time = time;
        // NaN marks bearing and speed as unknown because no fix supplied them, and any comparison
        // with NaN is false, so test these values with Float.isNaN.
        bearing = Float.NaN;
        speed = Float.NaN;
    }

    @Override
    public int getLayoutId() {
        return R.layout.lv_row_trackpoints;
    }
}
