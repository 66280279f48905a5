/*
 * Builds one MLTrack from a GPX trk element. A trkpt start tag while no point is open creates a
 * TrackPointHandler, and its point is added to the track once its end tag arrives. Otherwise, name
 * and cmt at depth 2 and class, visible, color and bwidth at depth 4 pick the track field that the
 * flushed text sets. Each start tag flushes pending text before depth and state change.
 */
package com.valsania.scannav.geo;

import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLTrack;

import app.text.Strings;

import java.math.BigInteger;

import org.xml.sax.Attributes;

class TrackHandler extends ElementHandler {
	TrackPointHandler currentPoint = null;
	final GpxHandler outer;
	int state = VOID;
	final static int VOID = 0, NAME = 1, COMMENT = 2, COLOR = 4, WIDTH = 5,
			TYPE = 6, ENABLED = 7;
	MLTrack track = null;
	TrackHandler(GpxHandler gpxHandler) {
		super(gpxHandler);
		outer = gpxHandler;
		// The name starts empty because NAME text is appended to whatever name is already set.
		track = new MLTrack("");
	}

	// delegate
	@Override
	public void appendText(char[] caracters, int start, int length) {
		if (currentPoint != null)
			currentPoint.appendText(caracters, start, length);
		else
			super.appendText(caracters, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		// Applies and clears the track's own buffered text and lowers depth before the open point
		// sees the end tag.
		super.endElement(uri, localName, name);
		if (currentPoint != null) {
			currentPoint.endElement(uri, localName, name);
			if (currentPoint.finished) {
				if (currentPoint.point != null) // add the point
					track.addPoint(currentPoint.point);
				currentPoint = null;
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
		if (track != null && (depth == GpxHandler.inside_level || depth == GpxHandler.inside_style) && (state != VOID)
				&& (text != null)) {
			String Value = text.toString();
			int color;
			int width;
			switch (state) {
			case NAME:
				// remove spaces at start and end.
				Value = Value.trim();
				track.setName(track.getName() + Value);
				break;
			case COMMENT:
				String c1 = track.getComment();
				String cn = (c1 != null) ? Strings.concat(c1, Value) : Value;
				track.setComment(cn);
				break;
			case COLOR:
				// Colour text is read as hex, and intValue keeps the low 32 bits, so values above
				// 7FFFFFFF still fit an int.
				color = new BigInteger(Value, 16).intValue();
				track.setColor(color);
				break;
			case WIDTH:
				width = Integer.parseInt(Value, 10);
				track.setWidth(width);
				break;
			case TYPE:
				Value = Value.trim();
				track.setClassName(Value);
				break;
			case ENABLED:
				boolean e = Boolean.parseBoolean(Value);
				track.setEnabled(e);
				break;

			}
		}
		// Reset unconditionally, so leftover text never reaches a later element.
		text = null;
	}

	@Override
	public MLGraphics getGraphics() {
		return track;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// call when an opening markup is found
		finishText();
		// trkpt is recognised at any depth while no point is open. Wrapping elements such as a
		// segment only raise depth and set state to VOID at depth 2.
		depth++;
		// if a track point is open, delegate to its handler
		if (currentPoint != null) {
			currentPoint.startElement(uri, localName, name, attributes);
		}
		// a new trackpoint begins
		else if (localName.equals(GpxHandler.trackpt_elementName))
			currentPoint = new TrackPointHandler(outer, attributes);
		else // handle other tags
		if (depth == GpxHandler.inside_level) {
			if (localName.equals("name"))
				state = NAME;
			else if (localName.equals("cmt"))
				state = COMMENT;
			else
				state = VOID;
		} else if (depth == GpxHandler.inside_style) {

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
}
