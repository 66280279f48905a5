/*
 * Straight segment between two points, with a test for whether it meets an axis-aligned rectangle.
 * intersects first rejects on bounding boxes, then accepts when an endpoint lies inside the
 * rectangle, and otherwise asks crosses about each of the four edges in turn. crosses combines a
 * bounding-box overlap with orientation signs.
 */
package com.valsania.scannav.graphics;

import android.graphics.PointF;
import android.graphics.RectF;

public class Segment {
	PointF start;
	PointF end;

	Segment(float x0, float y0, float x1, float y1) {
		start = new PointF(x0, y0);
		end = new PointF(x1, y1);
	}

	/**
	 * Bounding box of two points in either order; (5,1) and (2,4) give left 2, top 1, right 5,
	 * bottom 4.
	 */
	static RectF toRect(PointF p1, PointF p2) {
		RectF r = new RectF();

		if (p1.x < p2.x) {
			r.left = p1.x;
			r.right = p2.x;
		} else {
			r.left = p2.x;
			r.right = p1.x;
		}

		if (p1.y < p2.y) {
			r.top = p1.y;
			r.bottom = p2.y;
		} else {
			r.top = p2.y;
			r.bottom = p1.y;
		}

		return r;
	}

	boolean intersects(RectF r) {
		if (!RectF.intersects(r, Segment.toRect(start, end))) {
			return false;
		}

		boolean rc;

		// An endpoint inside the rectangle means the segment meets it even if it crosses no edge.
		rc = r.contains(start.x, start.y) || r.contains(end.x, end.y);
		if (rc) {
			return rc;
		}

		// The edges are checked bottom, right, top, left, and the first crossing ends the search.
		Segment s1 = new Segment(r.left, r.bottom, r.right, r.bottom);
		Segment s2 = new Segment(r.right, r.bottom, r.right, r.top);
		Segment s3 = new Segment(r.right, r.top, r.left, r.top);
		Segment s4 = new Segment(r.left, r.top, r.left, r.bottom);

		rc = crosses(s1);
		if (rc) {
			return rc;
		}

		rc = crosses(s2);
		if (rc) {
			return rc;
		}

		rc = crosses(s3);
		if (rc) {
			return rc;
		}

		rc = crosses(s4);
		return rc;
	}

	boolean crosses(Segment s2) {
		boolean result = false;
		RectF r1 = toRect(start, end);
		RectF r2 = toRect(s2.start, s2.end);

		// --------------------------------------------------------------------
		// Les segments se croisent ?
		// --------------------------------------------------------------------
		if ((r1.left <= r2.right && r2.left <= r1.right
				&& r1.bottom >= r2.top && r2.bottom >= r1.top)
				|| (r2.left <= r1.right && r1.left <= r2.right
				&& r2.bottom >= r1.top && r1.bottom >= r2.top)) {

			// Réels points des 2 segments
			int o1 = orientation(s2.start, s2.end);
			int o2 = s2.orientation(start, end);

			// Both orientation products must be zero or negative for the segments to count as
			// crossing.
			result = (o1 <= 0 && o2 <= 0);
		}

		return result;
	}

	int sign(float f) {
		// Reduces a value to -1, 0 or 1 so orientation multiplies signs only.
		return f < 0 ? -1 : (f > 0 ? 1 : 0);
	}

	// Product of the signs of the cross products between this segment's
	// direction and the first point (from start) and second point (from end).
	int orientation(PointF pointStart, PointF pointEnd) {
		float x1 = start.x;
		float y1 = start.y;
		float x2 = end.x;
		float y2 = end.y;
		float x3 = pointStart.x;
		float y3 = pointStart.y;
		float x4 = pointEnd.x;
		float y4 = pointEnd.y;

		x2 -= x1;
		y2 -= y1;
		x3 -= x1;
		y3 -= y1;
		x4 -= end.x;
		y4 -= end.y;

		// Cross products of the direction with the two offsets; a zero in either one makes the
		// result 0.
		float d1 = x2 * y3 - x3 * y2;
		float d2 = x2 * y4 - x4 * y2;
		int rc = sign(d1) * sign(d2);

		return rc;
	}

	void setEndpoints(float x1, float y1, float x2, float y2) {
		// Updates the existing points in place instead of allocating new ones.
		start.x = x1;
		start.y = y1;
		end.x = x2;
		end.y = y2;
	}

	Segment() {
		start = new PointF();
		end = new PointF();
	}
}
