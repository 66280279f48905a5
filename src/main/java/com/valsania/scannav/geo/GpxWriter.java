/*
 * Writes a GPX 1.1 document to a Writer. The constructor binds an XML serializer to it. writeGpx
 * emits the header and metadata (link, creation time, bounds), then lets the graphics object write
 * its own elements before the root is closed.
 */
package com.valsania.scannav.geo;

import android.graphics.RectF;
import android.util.Xml;

import com.valsania.scannav.graphics.MLGraphics;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class GpxWriter {
	Writer writer;
	XmlSerializer serializer;
	
	public GpxWriter(Writer writer) throws IOException {
		serializer = Xml.newSerializer();
		this.writer = writer;
		serializer.setOutput(this.writer);
		
		
	}
	
	public void writeGpx(MLGraphics graphics) throws IOException {
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "gpx");
		serializer.attribute("", "version", "1.1");
		serializer.attribute("", "creator", "AndroNav 1.1");
		serializer.attribute("", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
		serializer.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
		serializer.startTag("", "metadata");
		serializer.startTag("", "link");
		serializer.attribute("", "href", "http://www.scannav.com");
		serializer.startTag("", "text");
		serializer.text("AndroNav GPS Navigation Software");
		serializer.endTag("", "text");
		serializer.endTag("", "link");
		serializer.startTag("", "time");
		// ISO 8601 UTC timestamp
		DateFormat df = TimeFormats.getIsoFormat();
		Date date = new Date();
		String dateStr = df.format(date);
		serializer.text(dateStr);
		serializer.endTag("", "time");
		
		// Bounds are in spherical Mercator meters. The RectF bottom is the larger Y, which
		// mercatorYToLat maps to the smaller latitude, hence minlat.
		RectF bounds = graphics.getBounds();
		serializer.startTag("", "bounds");
		serializer.attribute("", "minlat", Double.toString(GeoUtils.mercatorYToLat(bounds.bottom)));
		serializer.attribute("", "minlon", Double.toString(GeoUtils.metersToDegrees(bounds.left)));
		serializer.attribute("", "maxlat", Double.toString(GeoUtils.mercatorYToLat(bounds.top)));
		serializer.attribute("", "maxlon", Double.toString(GeoUtils.metersToDegrees(bounds.right)));
		serializer.endTag("", "bounds");
		serializer.endTag("", "metadata");
		// The graphics content is written inside the still-open gpx element, so it must leave the
		// serializer at that level for the closing endTag to match.
		graphics.writeXml(serializer);
		serializer.endTag("", "gpx");
		serializer.endDocument();
	}
}
