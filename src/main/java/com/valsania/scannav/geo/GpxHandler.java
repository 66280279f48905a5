package com.valsania.scannav.geo;

import com.valsania.scannav.graphics.MLGraphics;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that yields one MLGraphics per top-level wpt, rte or trk, in document order.
 * Matching uses localName, so the parser must report local names.
 */
public class GpxHandler extends DefaultHandler {
	final static String route_elementName = "rte";
	final static String track_elementName = "trk";
	final static String waypt_elementName = "wpt";
	final static String rtept_elementName = "rtept";
	final static String trackpt_elementName = "trkpt";
	/**
	 * These depths are relative to a handler's own element: 2 for its direct children, 4 for style
	 * fields two levels further down.
	 */
	final static int inside_style = 4;
	final static int inside_level = 2;
	ArrayList<MLGraphics> results = null;
	ElementHandler current = null;

	@Override
	public void startDocument() {
		// called when the document is being parsed is initialized
		results = new ArrayList<MLGraphics>();
	};

	@Override
	public void endDocument() {

	};

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// call when an opening markup is found
		// We parse <wpt>, <rte> and <trk>

		// 1/ if a subhandler is currently at work, transfer the call to it
		if (current != null)
			current.startElement(uri, localName, name, attributes);
		// 2/ if we find the 'wpt' markup
		else if (localName.equals(waypt_elementName)) {
			current = new WaypointHandler(this, attributes);
		} else if (localName.equals(route_elementName)) {
			current = new RouteHandler(this);
		} else if (localName.equals(track_elementName)) {
			current = new TrackHandler(this);
		}
	}
	@Override
	public void endElement(String uri, String localName, String name) {
		if (current != null) {
			current.endElement(uri, localName, name);
			// The subhandler is dropped once its own element closes. Its result is kept only when
			// not null.
			if (current.finished) {
				MLGraphics graphics = current.getGraphics();

				if (graphics != null) {
					results.add(graphics);
				}
				current = null;
			}
		}
	}
	@Override
	public void characters(char[] caracters, int start, int length) {
		// transfer to sub-handler
		if (current != null) {
			// Text outside any handled element is dropped.
			current.appendText(caracters, start, length);
		}
	}
}
