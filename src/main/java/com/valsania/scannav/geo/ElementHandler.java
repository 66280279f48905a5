/*
 * Base for the SAX sub-handlers that a GPX parser hands one element to. It collects character data
 * across chunked callbacks and counts nesting depth, so it can tell when the element's own end tag
 * arrives.
 */
package com.valsania.scannav.geo;

import com.valsania.scannav.graphics.MLGraphics;

import org.xml.sax.Attributes;

class ElementHandler {
	protected boolean finished = false;
	/**
	 * Counts the element that created the handler as 1. Nested start tags raise it, and finished
	 * is set once it falls back to 0.
	 */
	int depth = 1;




	protected StringBuffer text = null;

	ElementHandler(GpxHandler gpxHandler) {
	}

	public void appendText(char[] caracters, int start, int length) {
		// buffer internal.
		if (length <= 0)
			return;
		String partialValue = new String(caracters, start, length);
		if (text == null) {
			text = new StringBuffer(partialValue);
		}

		else {
			text.append(partialValue);
		}
	}

	public void endElement(String uri, String localName, String name) {
		finishText();
		if (--depth <= 0)
			finished = true;
	}

	public void finishText() {
		// overridden by the element handlers
		throw new NullPointerException();
	}

	public MLGraphics getGraphics() {
		return null;
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		throw new NullPointerException();
	}

}
