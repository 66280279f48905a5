/*
 * Holds the name, label, notes and UUID of a navigation item, shows it in the waypoint row layout,
 * and carries it through a Parcel. One static dirty flag, shared by every instance, is set by the
 * setters and markDirty whenever a value really changes. isDirty reports it, and clearDirty and
 * resetDirty reset it. writeToParcel gives the object a random UUID when it has none, so the
 * Parcel constructor always reads one back.
 */
package com.valsania.scannav.graphics;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsania.scannav.R;

import java.util.UUID;

public class MLGeorefObject implements NavItem,
		java.io.Serializable, android.os.Parcelable {

	protected String name = null;
	protected String label = null;
	protected String notes = null;
	protected UUID uuid = null;
	/**
	 * One flag for the whole class, not per object.
	 */
	private static boolean dirty = false;

	public MLGeorefObject() {
	}

	static public void clearDirty() {
		dirty = false;
	}

	static public void resetDirty() {
		dirty = false;
	}

	static public boolean isDirty() {
		return dirty;
	}

	/**
	 * Objects keep absolute projected coordinates (metres), so loading into an empty canvas
	 * leaves no shared origin to move: nothing to update.
	 */
	static public void updateOrigin() {
	}

	@Override
	public String getComment() {
		return label;
	}

	public void setNotes(String notes) {
		// Same reference, including two nulls, is no change. Null to "a", "a" to null, or "a" to
		// "b" marks dirty.
		if (this.notes != notes) {
			if (this.notes == null || !this.notes.equals(notes))
				dirty = true;
		}
		this.notes = notes;
	}

	public void setLabel(String label) {
		if (this.label != label) {
			if (this.label == null || !this.label.equals(label))
				dirty = true;
		}
		this.label = label;

	}

	@Override
	public int describeContents() {

		return 0;
	}

	public static final Parcelable.Creator CREATOR = new GeorefObjectCreator();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getClassName() {
		return notes;
	}

	@Override
	public int getLayoutId() {
		return R.layout.lv_row_waypoints;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void setEnabled(boolean checked) {

	}

	public void markDirty() {
		dirty = true;
	}

	public void setName(String name) {
		if (this.name != name) {
			if (this.name == null || !this.name.equals(name))
				dirty = true;
		}
		this.name = name;

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(name);
		dest.writeString(label);
		dest.writeString(notes);
		// The UUID is created lazily here and kept on the object, so later writes reuse it.
		if (this.uuid == null)
			this.uuid = UUID.randomUUID();
		dest.writeString(this.uuid.toString());
	}

	/**
	 * Reads in the same order writeToParcel writes. UUID.fromString throws if that string is
	 * malformed.
	 */
	MLGeorefObject(Parcel in) {
		name = in.readString();
		label= in.readString();
		notes= in.readString();
		this.uuid = UUID.fromString(in.readString());
	}
}
