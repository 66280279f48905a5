/*
 * Keeps an ordered list of child graphics and draws, searches, serializes and bounds them as one,
 * applying the group's own matrix on top of each child's. List order is drawing order: earlier
 * children are drawn first, beneath later ones. Mutators and most lookups synchronize on the
 * group. draw, writeXml and writeToParcel clone the list under the lock and then work on the copy,
 * so child calls run outside it.
 */
package com.valsania.scannav.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.valsania.scannav.geo.DisplayScale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;

import org.xmlpull.v1.XmlSerializer;

public class MLGroup extends MLGraphics {
	protected ArrayList<MLGraphics> children;
 	public static final Parcelable.Creator CREATOR = new GroupCreator();
	
	public MLGroup()
	{
		children = new ArrayList();
	}
	
	/**
	 * Null is ignored here and in addAll, so children never gains a null through these two
	 * methods.
	 */
	public synchronized void add(MLGraphics obj)
	{
		if(obj == null)
			return;
		children.add(obj);
	}
	
	public synchronized void addAll(ArrayList layerGraphics) {
		for(Object obj: layerGraphics)
		{
			if(obj == null)
				continue;
			children.add((MLGraphics)obj);
		}
	}


	
	/**
	 * The group itself wins if it matches the mask. Otherwise enabled children are searched first
	 * to last, and a child group recurses.
	 */
	@Override
	public synchronized Object findAt(RectF bcr, Class mask) {
		if (!intersects(bcr))
			return null;

		if (mask.isInstance(this))
			return this;

		for (Iterator iter = children.iterator(); iter.hasNext();) {
			MLGraphics g = (MLGraphics) iter.next();
			if (g.isEnabled() == false)
				continue;
			Object o = g.findAt(bcr, mask);
			if (o != null)
				return o;
		}
		return null;
	}

	/**
	 * Searches last to first, so the child drawn on top is found first. The mask is never tested
	 * against the group itself.
	 */
	public synchronized Object findTopAt(RectF bcr, Class mask) {
		if (!intersects(bcr))
			return null;

		for (ListIterator iter = children.listIterator(children.size()); iter
				.hasPrevious();) {
			MLGraphics g = (MLGraphics) iter.previous();
			if (g.isEnabled() == false)
				continue;
			Object o = g.findAt(bcr, mask);
			if (o != null)
				return o;
		}
		return null;
	}
	
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// The base writes the matrix and enabled flag, then the list follows. MLGroup(Parcel)
		// reads them back in that order.
		super.writeToParcel(dest, flags);
		ArrayList loc;
		synchronized (this) {
			loc = (ArrayList) children.clone();
		}
		dest.writeList(loc);
	}

	/**
	 * Only direct children are checked, disabled ones included. Nested groups are not searched.
	 */
	public void collectInstances(Class mask, ArrayList returnList) {
		synchronized (this) {
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				MLGraphics g = (MLGraphics) iter.next();
				if (mask.isInstance(g))
					returnList.add(g);
			}
		}
	}

	
	@Override
	public void draw(Canvas g) {		
		g.save();
		// Children are drawn in the group's coordinates, and restore undoes the matrix afterwards.
		g.concat(getMatrix());
 		ArrayList loc;
 		synchronized (this) {
			loc = (ArrayList) children.clone();
		}
		for (Iterator iter = loc.iterator(); iter.hasNext();) {
			MLGraphics gg = (MLGraphics) iter.next();
			if (gg.isEnabled())
				gg.draw(g);
		}
		g.restore();
	}
	
	public boolean setSelectionSet(HashSet elementsInRect) {
		// Sets the selection for every graphic, because the field is static. It always returns
		// false.
		MLGraphics.selectionSet = elementsInRect;
		return false;
	}


	public synchronized void addToFront(MLGraphics graphics) {
		// Index 0 is drawn first, so this child goes beneath all the others.
		children.add(0, graphics);
	}


	public synchronized void remove(MLGraphics child) {
		children.remove(child);
	}

	@Override
	public void writeXml(XmlSerializer serializer) throws IOException {
		ArrayList loc;
		synchronized (this) {
			loc = (ArrayList) children.clone();
		}
		for (Iterator iter = loc.iterator(); iter.hasNext();) {
			MLGraphics gg = (MLGraphics) iter.next();
			gg.writeXml(serializer);
		}
	}


	@Override
	public RectF getBounds() {
		// Union of the enabled children's bounds, mapped by the group matrix. With no contributing
		// child it stays the all-zero rect rather than null.
		RectF rect = new RectF();
		synchronized (this) {
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				MLGraphics gg = (MLGraphics) iter.next();
				if (gg.isEnabled() && gg.getBounds() != null)
					rect.union(gg.getBounds());
			}
		}
		Matrix mat = getMatrix();
		if (mat != null)
			mat.mapRect(rect);
		return rect;
	}

	
	public MLGroup(Parcel in) {
		super(in);
		children = new ArrayList();
		in.readList(children, MLGraphics.class.getClassLoader());
	}
	
	public synchronized int size() {
		return children.size();
	}
	public synchronized ArrayList getVisibleIn(RectF area)
	{
		// Visibility uses the current display scale. Each child's bounds are written into one
		// reused rect and tested against area, and null or invisible children are skipped.
		float scaledenom = DisplayScale.getInstance().getScaleDenominator();
		RectF bb = new RectF();
		ArrayList obj = new ArrayList();
		for(Iterator iter = children.iterator();iter.hasNext();)
		{
			MLGraphics g = (MLGraphics) iter.next();
			if (g == null)
				continue;
			if (!g.isVisibleAt(scaledenom))
				continue;
			if (g.getBoundsInto(bb,null) && RectF.intersects(area, bb))
				obj.add(g);
		}
		return obj;
	}

}
