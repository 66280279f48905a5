/*
 * Builds one MLWaypoint from a wpt or rtept element, both at top level and inside routes. The lon
 * and lat attributes give the position. The depth-2 children name, cmt and sym, and the depth-4
 * children class, visible, useminmaxscale and minscale, set fields when their text is flushed.
 */
package com.valsania.scannav.geo;

import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLWaypoint;

import app.text.Strings;

import org.xml.sax.Attributes;

class WaypointHandler extends ElementHandler {
	// call when the opening markup of 'wpt' or 'rtept' is found
	int state = VOID;
	final static int VOID = 0, NAME = 1, COMMENT = 2, SYMBOL = 3, USEMINMAX = 4,
			MINSCALE = 5, TYPE = 6, ENABLED = 7;
	MLWaypoint waypoint = null;

	WaypointHandler(GpxHandler gpxHandler, Attributes attributes) {
		super(gpxHandler);
		// read 2 first attributes containing the coordinates
		double WGS84lon = Double.parseDouble(attributes.getValue("lon"));
		double WGS84lat = Double.parseDouble(attributes.getValue("lat"));
		// The name starts empty because NAME text is appended to it.
		waypoint = new MLWaypoint("", WGS84lon, WGS84lat);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		super.endElement(uri, localName, name);
		// Depth 1 means the wpt or rtept element itself is current again, so no child field is
		// being read.
		if (depth == 1)
			state = VOID;
	}

	@Override
	public void finishText() {
		if (waypoint != null && (depth == GpxHandler.inside_level || depth==GpxHandler.inside_style) && (state != VOID)
				&& (text != null)) {
			String Value = text.toString();
			int minscale;

			switch (state) {
			case NAME:
				Value = Value.trim();
				waypoint.setName(waypoint.getName() + Value);
				break;
			case COMMENT:
				String c1 = waypoint.getComment();
				String cn = (c1 != null) ? Strings.concat(c1, Value) : Value;
				waypoint.setComment(cn);
				break;
			case SYMBOL:
				// Drops the part after the last dot. For example, 'anchor.png' gives 'anchor' and
				// 'a.b.c' gives 'a.b'. Text without a dot is kept whole.
				int dot = Value.lastIndexOf(".");// remove extension
				String symName = (dot >= 0) ? Value.substring(0, dot) : Value;
				waypoint.setSymbol(symName);
				break;
			case MINSCALE:
				// Parsed as a double and truncated, so '2500.7' gives 2500.
				minscale = (int) Double.parseDouble(Value);
				waypoint.setMinScale( minscale );
				break;
			case USEMINMAX:
				int flags = (int) Double.parseDouble(Value);
				// Only the bit of value 2 counts. For example, flags 3 enable min/max scale and
				// flags 1 do not.
				boolean isMinMaxScale = (flags & 2) != 0;
				waypoint.setUseMinMaxScale(isMinMaxScale);
				break;
			case TYPE:
				Value = Value.trim();
				waypoint.setClassName(Value);
				break;
			case ENABLED:
				boolean e = Boolean.parseBoolean(Value);
				waypoint.setEnabled(e);
				break;
			}
		}
		// Always cleared, so text is never applied twice or to the wrong element.
		text = null;
	}

	@Override
	public MLGraphics getGraphics() {
		return waypoint;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// Flushes text gathered before this tag under the old state, before depth and state
		// change.
		finishText();
		depth++;
		if (depth == GpxHandler.inside_level) {
			if (localName.equals("name"))
				state = NAME;
			else if (localName.equals("cmt"))
				state = COMMENT;
			else if (localName.equals("sym"))
				state = SYMBOL;
			else
				state = VOID;
		} else if (depth == GpxHandler.inside_style) {
			if (localName.equals("class"))
				state = TYPE;
			else if (localName.equals("visible"))
				state = ENABLED;
			else if (localName.equals("useminmaxscale"))
				state = USEMINMAX;
			else if (localName.equals("minscale"))
				state = MINSCALE;

			else
				state = VOID;
		}

	}
}
