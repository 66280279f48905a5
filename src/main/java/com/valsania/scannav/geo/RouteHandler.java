/*
 * Builds one MLRoute from a GPX rte element. Nested wpt or rtept elements go to a WaypointHandler,
 * and its waypoint is added to the route once that handler finishes. Otherwise, name and cmt at
 * depth 2 and class, visible, color and bwidth at depth 4 choose which route field the text sets.
 * Each start tag first flushes pending text through finishText, so text is applied under the state
 * and depth of the element it belonged to.
 */
package com.valsania.scannav.geo;

import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLRoute;

import app.text.Strings;

import java.math.BigInteger;

import org.xml.sax.Attributes;

class RouteHandler extends ElementHandler {
	WaypointHandler currentWaypoint = null;
	final GpxHandler outer;
	int state = VOID;
	final static int VOID = 0, NAME = 1, COMMENT = 2, COLOR = 4, WIDTH = 5,
			TYPE = 6, ENABLED = 7;
	MLRoute route = null;

	RouteHandler(GpxHandler gpxHandler) {
		super(gpxHandler);
		outer = gpxHandler;
		// The name starts empty because finishText appends NAME text to the current name.
		route = new MLRoute("");
	}

	// delegate
	@Override
	public void appendText(char[] caracters, int start, int length) {
		if (currentWaypoint != null)
			currentWaypoint.appendText(caracters, start, length);
		else
			super.appendText(caracters, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		// This runs first so buffered route text is applied at the element's own depth before
		// depth drops. It runs even while a waypoint is open, which keeps depth counting every
		// nested level.
		super.endElement(uri, localName, name);
		if (currentWaypoint != null) {
			currentWaypoint.endElement(uri, localName, name);
			if (currentWaypoint.finished) {
				if (currentWaypoint.waypoint != null) // add the waypoint
					route.addWaypoint(currentWaypoint.waypoint);
				currentWaypoint = null;
			}
		} else {
			// You don't need to check each tag in the else
			if (depth == 1)
				state = VOID;
		}
	}

	@Override
	public void finishText() {
		// call when text is completed, set the value of the tag according to
		// state.
		if (route != null && (depth == GpxHandler.inside_level || depth == GpxHandler.inside_style) && (state != VOID)
				&& (text != null)) {
			String Value = text.toString();
			int color;
			int width;
			switch (state) {
			case NAME:
				Value = Value.trim();
				route.setName(route.getName() + Value);
				break;
			case COMMENT:
				String c1 = route.getComment();
				String cn = (c1 != null) ? Strings.concat(c1, Value) : Value;
				route.setComment(cn);
				break;
			case COLOR:
				// Hex text goes through BigInteger, and intValue keeps the low 32 bits. So
				// FF0000FF becomes a negative int instead of the NumberFormatException
				// Integer.parseInt would throw.
				color = new BigInteger(Value, 16).intValue();
				route.setColor(color);
				break;
			case WIDTH:
				width = Integer.parseInt(Value, 10);
				route.setWidth(width);
				break;
			case TYPE:
				Value = Value.trim();
				route.setClassName(Value);
				break;
			case ENABLED:
				boolean e = Boolean.parseBoolean(Value);
				route.setEnabled(e);
				break;
			}
		}
		// Cleared in every case, so one element's text never carries into the next.
		text = null;
	}

	@Override
	public MLGraphics getGraphics() {
		return route;
	}

	/**
	 * Depth rises for every nested tag, including those inside an open waypoint. With rte at 1,
	 * inside_level 2 matches its direct children and inside_style 4 matches elements three levels
	 * below rte.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// call when an opening markup is found
		finishText();
		depth++;
		if (currentWaypoint != null) {
			currentWaypoint.startElement(uri, localName, name, attributes);
		}
		// a new waypoint begins :
		else if (localName.equals(GpxHandler.waypt_elementName)
				|| localName.equals(GpxHandler.rtept_elementName))
			currentWaypoint = new WaypointHandler(outer, attributes);
		else // handle other tags
		if (depth == GpxHandler.inside_level)
			if (localName.equals("name"))
				state = NAME;
			else if (localName.equals("cmt"))
				state = COMMENT;
			else
				state = VOID;
		else if (depth == GpxHandler.inside_style)
			if (localName.equals("class"))
				state = TYPE;
			else if (localName.equals("visible"))
				state = ENABLED;
			else if (localName.equals("color"))
				state = COLOR;
			else if (localName.equals("bwidth"))
				state = WIDTH;
			else
				state = VOID;
	}
}
