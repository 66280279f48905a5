/*
 * Builds one TrackPoint from a trkpt element. The lon and lat attributes give the position. A time
 * child at depth 2 replaces the initial timestamp once its text parses in the ISO format.
 */
package com.valsania.scannav.geo;

import com.valsania.scannav.graphics.TrackPoint;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;

class TrackPointHandler extends ElementHandler {

	int state = VOID;

	final static int VOID = 0, TIME = 1;

	TrackPoint point = null;

	TrackPointHandler(GpxHandler gpxHandler, Attributes attributes) {
		super(gpxHandler);
		// 1- read coordinates
		double WGS84lon = Double.parseDouble(attributes.getValue("lon"));
		double WGS84lat = Double.parseDouble(attributes.getValue("lat"));
		// The current clock is the fallback, kept when no time child exists or its text fails to
		// parse.
		point = new TrackPoint(WGS84lon, WGS84lat,System.currentTimeMillis());
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		super.endElement(uri, localName, name);
		if (depth == 1)
			state = VOID;
	}

	@Override
	public void finishText() {
		if (point != null && (depth == GpxHandler.inside_level) && (state != VOID)
				&& (text != null)) {
			String Value = text.toString();
			switch (state) {
			case TIME:
				{
					Value = Value.trim();
					final DateFormat dateUniversalIso8601DateFormat = TimeFormats.getIsoFormat();

					try {
						Date date = dateUniversalIso8601DateFormat.parse(Value);
						point.setTime(date.getTime());
					} catch (ParseException e) {
						// On a parse error the point is still added, keeping its earlier time.
						e.printStackTrace();
					}
				}
				break;
			}
		}
		text = null;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		finishText();
		depth++;
		// note coordinates are already stored
		if (depth == GpxHandler.inside_level) {
			if (localName.equals("time"))
				state = TIME;
			else
				state = VOID;
		}
	}

}
