/*
 * Loads a scanned chart from a zip archive holding an "index" entry, or from a plain text file,
 * and builds it as a group of bitmap children placed by a matrix. load opens the source and hands
 * the index text to parseChart, which reads header lines into metadata, a NavPt outline and map
 * blocks, then calls applyCalibration so that chart pixels map to Mercator meters. A parseOnly
 * load skips bitmap creation; draw later parses the kept archive again in full. Errors from every
 * chart gather in the shared static pendingErrors until flushPendingErrors shows them.
 */
package com.valsania.scannav.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.charts.ChartInfo;
import com.valsania.scannav.geo.Datum;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.geo.LatLon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class MLChart extends MLGroup implements ChartInfo {
	
	static {
		// The native library must be loaded before CheckKey is first called, which happens while a
		// KEY line is parsed.
		System.loadLibrary("scannav-jni");
	}
	/**
	 * Kept open after a zip load so that bitmap children and the reparse in draw can read entries
	 * later; it stays null for plain text charts.
	 */
	private ZipFile zipFile=null;
	private  Path outline=null;
	private RectF bounds=null;
	/**
	 * Image size in pixels, set only when GREF starts with a 0 0 corner; zero means unknown, and
	 * getBounds and draw then fall back to other bounds.
	 */
	private float height=0f,width=0f;
	/**
	 * Absolute y scale from calibration, in pixels per Mercator meter; it stays 1 if calibration
	 * never succeeds.
	 */
	private float scale=1f;
	private String filePath=null;
	private String name=null;
	private String scanDate=null;
	private String revisionDate=null;
	private String comment=null;
	private int origScale=0;
	private float scanResolution=0;
	/**
	 * Shared by all charts, so messages from several loads pile up here until flushPendingErrors
	 * shows them and empties the string.
	 */
	static String pendingErrors="";
	static native boolean CheckKey(String key);
	public static boolean verifyKey(String key) {
		return CheckKey(key);
	}
	/**
	 * GREF holds x1 y1 x2 y2, a divisor and lon1 lat1 lon2 lat2, with angles scaled by 60 times
	 * the divisor, so a divisor of 1 and a value of 300 give 5 degrees. A DATUM that fails to
	 * parse only leaves the corners unshifted; any failure in GREF returns false and leaves the
	 * matrix unchanged.
	 */
	private boolean applyCalibration(String mapCalibration, String mapDatum) {
		Datum datum=null;
		if (mapDatum!=null)
			try {
				Scanner scanner=new Scanner(mapDatum);
				scanner.useLocale(Locale.US);
				double semiMajorAxis=scanner.nextDouble();
				double invFlattening=scanner.nextDouble();
				int shiftX=scanner.nextInt();
				int shiftY=scanner.nextInt();
				int shiftZ=scanner.nextInt();
				double rx=scanner.nextDouble();
				double ry=scanner.nextDouble();
				datum=new Datum(semiMajorAxis,invFlattening,shiftX,shiftY,shiftZ,rx,ry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		try {
			Scanner scanner=new Scanner(mapCalibration);
			scanner.useLocale(Locale.US);
			float x1=scanner.nextInt();
			float y1=scanner.nextInt();
			float x2=scanner.nextInt();
			float y2=scanner.nextInt();
			if (x1==0 && y1==0) {
				width=x2;
				height=y2;
			}
			double w=60f*scanner.nextInt();
			double lon1=scanner.nextDouble()/w;
			double lat1=scanner.nextDouble()/w;
			double lon2=scanner.nextDouble()/w;
			double lat2=scanner.nextDouble()/w;
			/* chart crossing the antimeridian */
			if (lon2<lon1)
				lon2+=360;
			if (datum!=null) {
				LatLon latLon=new LatLon();
				latLon.lon=lon1;
				latLon.lat=lat1;
				datum.transform(latLon);
				lon1=latLon.lon;
				lat1=latLon.lat;
				latLon.lon=lon2;
				latLon.lat=lat2;
				datum.transform(latLon);
				lon2=latLon.lon;
				lat2=latLon.lat;
			}
			double y1m=GeoUtils.latToMercatorY(lat1);
			double y2m=GeoUtils.latToMercatorY(lat2);
			double x1m=GeoUtils.degreesToMeters(lon1);
			double x2m=GeoUtils.degreesToMeters(lon2);
			// Flips pixel rows against the current bounds height, since the outline and bitmaps
			// sit at negative y.
			RectF b=getBounds();
			/* flip y */
			y1=b.height()-y1;
			y2=b.height()-y2;
			Matrix m=getMatrix();
			// Pixels per meter in x. A negative value means the meter span runs against the pixel
			// span, so 360 degrees of meters is added to the side with the smaller pixel x and the
			// ratio is taken again.
			float sx=(float)((x2-x1)/(x2m-x1m));
			if (sx<0) {
				if (x2>x1)
					x2m+=GeoUtils.degreesToMeters(360);
				else 
					x1m+=GeoUtils.degreesToMeters(360);
				sx=(float)((x2-x1)/(x2m-x1m));
			}
			float sy=(float)((y1-y2)/(y1m-y2m));
			/* apply anisotropic scale */
			m.postScale(1f/sx, 1f/sy,x1,y1);
			/* apply translation */
			m.postTranslate((float)(x1m-x1),(float)(y1m-y1+b.height()/sy));
			getMatrix().set(m);
			scale=Math.abs(sy);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Shows all gathered messages in one toast, then clears them so none is shown twice.
	 */
	public static void flushPendingErrors() {
		if (pendingErrors.length()!=0)
			ScanNavActivity.showToast(pendingErrors);
		pendingErrors="";
	}
	/**
	 * Each line is parsed in its own try, so a malformed line is logged and the rest of the file
	 * is still read. The result comes from the last map block, and a bad first line or a failing
	 * KEY returns false at once.
	 */
	private boolean parseChart(InputStream input,boolean parseOnly) {
		boolean ok=false;
		try {
			BufferedReader inreader=new BufferedReader(new InputStreamReader(input,"iso-8859-1"));
			String line=inreader.readLine();
			String gref=null,mapDatum=null;
			if (line==null || !line.startsWith("SCNV")) {
				appendMessage(R.string.msg_badchartformat);
				return false;
			}
			ArrayList<PointF> points=new ArrayList<PointF>();
			while ((line=inreader.readLine())!=null) {
				try {
					if (line.startsWith("<<MAP")) {
						if (!parseOnly)
							ok=readMaps(inreader);
						else {
							// Only checks that the block is closed by a ">>" line, so ok is true
							// without building any bitmap.
							boolean found=false;
							while ((line=inreader.readLine())!=null) {
								if (line.startsWith(">>")) {
									found=true;
									break;
								}
							}
							ok=found;
						}
					} else if (line.startsWith("GREF=")) 
						gref=line.substring(5);
					else if (line.startsWith("DATUM=")) 
						mapDatum=line.substring(6);
					else if (line.startsWith("NavPt=")) {
						String[] parts=line.substring(6).split(" ");
						float x=Float.parseFloat(parts[0]);
						float y=Float.parseFloat(parts[1]);
						points.add(new PointF(x,y));
					} else if (line.startsWith("KEY=")) {
						String key=line.substring(4);
						key=key.trim();
						if (!CheckKey(key)) {
							appendMessage(R.string.msg_protectedchart);
							return false;
						}
					} else if (line.startsWith("MAPNAME=")) {
						name=line.substring(8);
						name=name.trim();
					} else if (line.startsWith("ORIGSCALE=")) {
						// Integer.decode also accepts a 0x or # prefix for hexadecimal values.
						origScale=Integer.decode(line.substring(10));
					} else if (line.startsWith("SCANRES=")) {
						String[] parts=line.substring(8).split(" ");
						scanResolution=Float.parseFloat(parts[0]);
						Float.parseFloat(parts[1]);
					} else if (line.startsWith("SCANDT=")) {
						scanDate=line.substring(7);
						scanDate=scanDate.trim();
					} else if (line.startsWith("REVDT=")) {
						revisionDate=line.substring(6);
						revisionDate=revisionDate.trim();
					} else if (line.startsWith("COMMENT<<")) {
						comment=readComment(inreader);
					}
				} catch (Exception e) {
					logError(filePath,e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			/* update bounds */
			for (PointF point:points) { 
				/* y axis is flipped */
				if (outline==null) {
					outline=new Path();
					outline.moveTo(point.x, -point.y);
				} else 
					outline.lineTo(point.x, -point.y);
			}
			if (outline!=null) {
				outline.close();
				bounds=new RectF();
				outline.computeBounds(bounds,true);
			}
			// Calibration runs after the outline exists, because applyCalibration reads the bounds
			// height that the outline sets.
			if (ok && gref!=null) {
				applyCalibration(gref,mapDatum);
			}
		} catch (IOException e) {
			logError(filePath,e.getLocalizedMessage());
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Collects lines up to a ">>" line or the end of input, each ending in a newline; the closing
	 * line itself is consumed and not kept.
	 */
	private String readComment(BufferedReader input) throws IOException {
		String line=null;
		StringBuilder builder=new StringBuilder();
		while ((line=input.readLine())!=null) {
			if (line.startsWith(">>"))
				break;
			builder.append(line+"\n");
		}
		return builder.toString();
	}
	/**
	 * A later FICHIER, TRANSF or TAILLE line overrides an earlier one. TRANSF builds a fresh
	 * matrix from fields 4 and 5 only, read as hexadecimal bit patterns of floats, with y negated
	 * to match the flipped axis.
	 */
	private boolean readMaps(BufferedReader input) throws IOException {
		String line=null,mapFile=null;
		Matrix m=new Matrix();
		int w=0,h=0;
		while ((line=input.readLine())!=null) {
			if (line.startsWith(">>"))
				break;
			String[] parts=line.trim().split("=",2);
			if (parts[0].equals("FICHIER")) 
				mapFile=parts[1];
			else if (parts[0].equals("TRANSF")) {
				line=parts[1];
				m=new Matrix();
				parts=line.split(" ");
				float f=Float.intBitsToFloat(Integer.parseInt(parts[4],16));
				m.postTranslate(f,-Float.intBitsToFloat(Integer.parseInt(parts[5],16)));
			} else if (parts[0].equals("TAILLE")) {
				parts=parts[1].split(" ");
				w=Integer.parseInt(parts[0]);
				h=Integer.parseInt(parts[1]);
			}
		}
		if (mapFile!=null)  {
			MLDisposableBitmap bitmap=new MLDisposableBitmap(zipFile,mapFile);
			bitmap.getMatrix().set(m);
			// The size is set only when both dimensions are nonzero.
			if (w*h!=0)
				bitmap.setSize(w,h);
			add(bitmap);
		}
		return true;
	}

	private void appendMessage(int resid) {
		pendingErrors+=filePath+": "+ ScanNavActivity.getAppContext().getText(resid)+"\n";
	}

	private static void logError(String who,String what) {
		pendingErrors+=who+": "+what+"\n";
	}
	/**
	 * An archive with more than one entry is read through its index entry and returns from inside
	 * the try, where finally closes the stream but not the archive. Any other archive is closed,
	 * and a file that is not a zip, or whose read fails, is parsed again as plain text.
	 */
	public boolean load(String fileName,boolean parseOnly) {
		ZipEntry zipEntry=null;
		InputStream is=null;
		filePath=fileName;
		boolean ok=false;
		try {
			ZipFile archive = new ZipFile(fileName);
			if (archive.size()>1) {
				zipFile=archive;
				zipEntry=zipFile.getEntry("index");
				is=zipFile.getInputStream(zipEntry);
				ok=parseChart(is,parseOnly);
				return ok;
			}
			archive.close();
		} catch (ZipException e1) {
			/* not a zip file: read as plain text below */
		} catch (IOException e1) {
			logError(filePath,e1.getLocalizedMessage());
			e1.printStackTrace();
		} catch (Exception e) {
			logError(filePath,e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			if (is!=null) 
				try {
					is.close();
				} catch (IOException e) {
					/* don't care */
				}
		}
		/* maybe it was not a Zip file */
		File file=new File(fileName);
		try {
			is=new FileInputStream(file);
			ok=parseChart(is,parseOnly);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is!=null) 
				try {
					is.close();
				} catch (IOException e) {
					/* don't care */
				}
		}
		return ok;
	}
	/**
	 * Without a MAPNAME, the name is the last path segment minus its extension: "/c/a.b/x" gives
	 * "x" because that dot lies before the segment, and "/c/.k" gives ".k" because the dot is at
	 * its start.
	 */
	public String getChartName() {
		if (name==null) {
			int start=filePath.lastIndexOf(File.separatorChar);
			int end;
			if (start<0)
				start=0;
			else 
				start++;
			end=filePath.lastIndexOf('.');
			if (end>start) 
				name=filePath.substring(start,end);
			else 
				name=filePath.substring(start);
		}
		return name;
	}
	public String getComment() {
		return comment;
	}
	public String getRevisionDate() {
		return this.revisionDate;
	}
	public String getFilePath() {
		return filePath;
	}
	public int getOrigScale() {
		return origScale;
	}
	public String getScanDate() {
		return scanDate;
	}
	public float getScanResolution() {
		return scanResolution;
	}
	@Override
	public Rect getBounds2() {
		RectF b=getBounds();
		// The casts to int truncate toward zero, so fractional edges are dropped rather than
		// rounded.
		return new Rect((int)b.left,(int)b.top,(int)b.right,(int)b.bottom);
	}
	@Override
	public float getScale() {
		return scale;
	}
	@Override
	public String getName() {
		return filePath;
	}
	@Override
	public MLChart getChart() {
		return this;
	}
	@Override
	public Path getPath() {
		if (outline!=null) {
			if (getMatrix()!=null) {
				Path p=new Path();
				// The stored outline is transformed into a new path, so it keeps its chart units
				// for later calls.
				outline.transform(getMatrix(), p);
				return p;
			} else 
				return new Path(outline);
		} else {
			Path p=new Path();
			p.addRect(getBounds(), Path.Direction.CW);
			return p;
		}
	}
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(getMatrix());
		if (!ScanNavActivity.isFramesShown() && outline!=null) 
			canvas.clipPath(outline);
		// The image rectangle in chart units has negative y because of the flip, and nothing is
		// drawn if it misses the clip. Without a known image size the tiles are tested alone.
		RectF imageRect=new RectF(0,-height,width,0);
		RectF clipBounds=new RectF(canvas.getClipBounds());
		if (width!=0 && height!=0 && !RectF.intersects(clipBounds,imageRect)) {
			canvas.restore();
			return;
		}
		// After a parseOnly load no bitmaps exist, so the index is parsed again in full on the
		// first draw that reaches this point, from the uncalibrated matrix and with no outline.
		if (children.isEmpty() && zipFile!=null) {
			InputStream is=null;
			try 
			{
				getMatrix().reset();
				outline=null;
				ZipEntry zipEntry=zipFile.getEntry("index");
				is=zipFile.getInputStream(zipEntry);
				parseChart(is,false);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is!=null) 
					try {
						is.close();
					} catch (IOException e) {
						/* don't care */
					}
			}
		}
		// The clip bounds are in chart units after the concat, so each child's bounds are compared
		// in that same space.
		for (MLGraphics child:children) {
			RectF childBounds=child.getBounds();
			if (childBounds!=null && RectF.intersects(clipBounds,childBounds)) 
				child.draw(canvas);
		}
		canvas.restore();
	}
	@Override
	public RectF getBounds() {
		// With frames shown, or with no outline, the bounds are the image rectangle from width and
		// height; RectF.mapRect takes the box around the mapped corners, so the reversed top and
		// bottom come out ordered.
		if (ScanNavActivity.isFramesShown() || bounds==null) {
			if (height!=0 && width!=0) {
				RectF b=new RectF(0,0,width,-height);
				Matrix m=getMatrix();
				if (m!=null)
					m.mapRect(b);
				return b;
			} else 
				return super.getBounds();
		} else {
			RectF b=new RectF(bounds);
			Matrix m=getMatrix();
			if (m!=null)
				m.mapRect(b);
			return b;
		}
	}
}
