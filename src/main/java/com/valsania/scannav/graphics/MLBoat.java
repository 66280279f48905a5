/*
 * Draws a position marker: a cross rotated to a heading, and a state icon. It keeps the marker's
 * position in map units converted by GeoUtils, and a heading in degrees. draw maps that point to
 * screen pixels and corrects the heading for the current rotation of the view's north. setPosition
 * and setState ask the activity to repaint around the marker, and setPosition also centers the
 * view on it. The constructor loads all four icons from the application context, so that context
 * must be available before the marker is created.
 */
package com.valsania.scannav.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.geo.GeoUtils;

public class MLBoat extends MLGraphics {
    private GpsState state = GpsState.Inactive;
    private Drawable currentIcon = null;
    private Drawable inactiveIcon = null;
    private Drawable noReceptionIcon = null;
    private Drawable networkIcon = null;
    private Drawable activeIcon = null;
    protected float x;
    protected float y;
    protected float heading = 0.0f;
    /**
     * Created on the first draw and then shared by every instance: an anti-aliased, 2-pixel,
     * opaque magenta stroke.
     */
    static Paint boatPaint;

    public MLBoat() {
        x = (float) GeoUtils.degreesToMeters(0.0);
        y = (float) GeoUtils.latToMercatorY(0.0d);
        if (!Double.isNaN(0.0d)) {
            heading = (float) 0.0d;
        }

        Context ctx = ScanNavActivity.getAppContext();
        activeIcon = ctx.getResources().getDrawable(R.drawable.gps_icon);
        inactiveIcon = ctx.getResources().getDrawable(R.drawable.gps_icon_inactive);
        noReceptionIcon = ctx.getResources().getDrawable(R.drawable.gps_icon_noreception);
        networkIcon = ctx.getResources().getDrawable(R.drawable.gps_icon_network);
        currentIcon = inactiveIcon;
        state = GpsState.Inactive;
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.save();
        // The point and a second point 1000 units further along y are mapped to screen pixels,
        // which gives the screen direction of map north at the marker.
        Matrix m = canvas.getMatrix();

        float pNorth[] = new float[]{x, y, x, y + 1000.0f};
        m.mapPoints(pNorth);

        // With an identity matrix, the cross arms (20 px each way) and the icon are sized in
        // screen pixels at any zoom.
        canvas.setMatrix(null);
        if (boatPaint == null) {
            boatPaint = new Paint();
            boatPaint.setAntiAlias(true);
            boatPaint.setStyle(Paint.Style.STROKE);
            boatPaint.setARGB(255, 255, 0, 255);
            boatPaint.setStrokeWidth(2.0f);
        }

        float northH;
        double opposite = (pNorth[3] - pNorth[1]);
        double adjacent = (pNorth[2] - pNorth[0]);
        if (adjacent != 0.0) {
            // The factor turns radians into degrees, and 180 is added for leftward vectors. A
            // mapped north vector (10, 10) gives 90 - 45 = 45, and (-10, 10) gives 90 - (-45 +
            // 180) = -45.
            northH = (float) (90.0 - ((Math.atan(opposite / adjacent) * 57.29577951308232) + (adjacent < 0.0 ? 180.0 : 0.0)));
        } else if (opposite < 0.0) {
            northH = 180.0f;
        } else {
            northH = 0.0f;
        }
        // Turning by heading minus the screen angle of north makes the cross point along the
        // heading relative to the map as drawn.
        canvas.rotate(heading - northH, pNorth[0], pNorth[1]);
        canvas.drawLine(pNorth[0] - 20.0f, pNorth[1], pNorth[0] + 20.0f, pNorth[1], boatPaint);
        canvas.drawLine(pNorth[0], pNorth[1] - 20.0f, pNorth[0], pNorth[1] + 20.0f, boatPaint);

        currentIcon.getBounds();
        int ch = (currentIcon.getMinimumHeight() / 2) + 1;
        int cw = (currentIcon.getMinimumWidth() / 2) + 1;
        // The icon is centered on the screen point with half its minimum size plus one pixel on
        // each side, for example 25 by 25 for a 48 by 48 icon.
        currentIcon.setBounds(((int) pNorth[0]) - cw, (((int) pNorth[1]) - ch), ((int) pNorth[0]) + cw, ((int) pNorth[1]) + ch);
        this.currentIcon.getBounds();
        this.currentIcon.draw(canvas);
        canvas.restore();
    }

    @Override
    public RectF getBounds() {
        int ch = (this.currentIcon.getMinimumHeight() / 2) + 1;
        int cw = (this.currentIcon.getMinimumWidth() / 2) + 1;
        RectF r = new RectF(this.x - cw, this.y - ch, this.x + cw, this.y + ch);
        Matrix matrix = getMatrix();
        if (matrix != null) {
            matrix.mapRect(r);
        }
        return r;
    }

    /**
     * A NaN track keeps the previous heading. The repaint is requested once at the old point and
     * once at the new one, each with the icon's half-size extents.
     */
    public void setPosition(double lon, double lat, double track) {
        int ch = (this.currentIcon.getMinimumHeight() / 2) + 1;
        int cw = (this.currentIcon.getMinimumWidth() / 2) + 1;
        RectF rOld = new RectF(-cw, -ch, cw, ch);
        RectF rNew = new RectF(this.x, this.y, this.x, this.y);

        ScanNavActivity.invalidateRect(rNew, rOld);

        this.x = (float) GeoUtils.degreesToMeters(lon);
        this.y = (float) GeoUtils.latToMercatorY(lat);
        if (!Double.isNaN(track)) {
            this.heading = (float) track;
        }

        rNew.set(this.x, this.y, this.x, this.y);

        ScanNavActivity.invalidateRect(rNew, rOld);
        ScanNavActivity.centerView(this.x, this.y);
    }

    public void setState(GpsState state) {

        // Setting the same state again does nothing, so no repaint is requested.
        if (this.state != state) {
            this.state = state;

            // Icon chosen by the state's declaration order
            switch (state.ordinal()) {
                // Reordering the GpsState constants changes which icon each state gets. An
                // ordinal above 3 keeps the current icon.
                case 0:
                    currentIcon = activeIcon;
                    break;
                case 1:
                    currentIcon = inactiveIcon;
                    break;
                case 2:
                    currentIcon = noReceptionIcon;
                    break;
                case 3:
                    currentIcon = networkIcon;
            }

            // The extents are taken from the newly chosen icon, and the repaint covers the
            // marker's current point.
            int ch = (this.currentIcon.getMinimumHeight() / 2) + 1;
            int cw = (this.currentIcon.getMinimumWidth() / 2) + 1;
            RectF rOld = new RectF(-cw, -ch, cw, ch);
            RectF rNew = new RectF(this.x, this.y, this.x, this.y);

            ScanNavActivity.invalidateRect(rNew, rOld);
        }
    }
}
