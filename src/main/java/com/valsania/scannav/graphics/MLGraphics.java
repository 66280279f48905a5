package com.valsania.scannav.graphics;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashSet;

import org.xmlpull.v1.XmlSerializer;

/**
 * Base drawable with a lazily created transform and an enabled flag. Draw, bounds, XML and dialog
 * default to doing nothing or returning null.
 */
public class MLGraphics implements java.io.Serializable, android.os.Parcelable{

	private Matrix matrix;
	/**
	 * Shared by every graphic; it is replaced through MLGroup.setSelectionSet.
	 */
	protected static HashSet selectionSet;
	private boolean enabled = true;
	
	MLGraphics()
	{
		enabled = true;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Parcel layout is a long (written as 1 and skipped on read), nine matrix floats, then an
	 * enabled byte. readFloatArray needs exactly nine values. Both directions lock the shared
	 * matrixValues buffer.
	 */
	MLGraphics(Parcel in) {
		synchronized (matrixValues) {
			in.readLong();
			in.readFloatArray(matrixValues);
			getMatrix().setValues(matrixValues);

			enabled = (in.readByte() != 0);
		}
	}

	
	static float matrixValues[] = new float[9];
	public static final Parcelable.Creator CREATOR = new GraphicsCreator();
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		synchronized (matrixValues) {
			out.writeLong(1);
			getMatrix().getValues(matrixValues);
			out.writeFloatArray(matrixValues);
			out.writeByte((byte)(this.enabled?1:0));
		}
	}

	
	public void draw(Canvas g) {
		
	}
	
	public void writeXml(XmlSerializer serializer) throws IOException
	{
		// DO nothing for base class
	}

	public RectF getBounds()
	{
		return null;
	}
	
	public void setEnabled(boolean b) {
		enabled = b;
	}

	public Dialog createDialog(RectF tapRect, boolean editable) {
		return null;
	}


	/**
	 * Copies the bounding rect into r.
	 * @return false if this object has no bounds.
	 */
	public boolean getBoundsInto(RectF r, RectF buffer) {
		RectF rr = getBounds();
		if (rr != null ) {
			r.set(rr);

			return true;
		}
		return false;
	}

	/**
	 * Created on first use, so this never returns null and starts as identity.
	 */
	protected Matrix getMatrix() {
		if (matrix == null )
			matrix = new Matrix();
		return matrix;
	}

	public Object findAt(RectF bcr, Class mask)
	{
		// Matches only an object of mask's type whose bounds meet bcr; with no bounds there is no
		// match.
		if (mask.isInstance(this) && intersects(bcr))
			return this;
		return null;
	}

	/**
	 * @param bcr
	 * @return if the current object intersects given rect.
	 */
	public boolean intersects(RectF bcr) {
		RectF rect = getBounds();
		if (rect != null)
			return RectF.intersects(rect, bcr);
		return false;
	}

	protected boolean isSelected() {
		return selectionSet!=null && selectionSet.contains(this);
	}
	
	
	/**
	 * @param scaledenom
	 *            The current scaledenom
	 * @return If this graphic object is supposed to be visible at this scale
	 *         denominator
	 */
	public boolean isVisibleAt(float scaledenom) {
		// The default ignores the scale, so only the enabled flag decides.
		return enabled;
	}
}
