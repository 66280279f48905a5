/*
 * Restores MLWaypoint instances from a Parcel by delegating to MLWaypoint's Parcel constructor,
 * and returns new MLWaypoint arrays of the requested length.
 */
package com.valsania.scannav.graphics;

import android.os.Parcel;
import android.os.Parcelable;

final class MLWaypointCreator implements Parcelable.Creator {

    @Override
    public MLWaypoint createFromParcel(Parcel parcel) {
        return new MLWaypoint(parcel);
    }

    @Override
    public MLWaypoint[] newArray(int i) {
        return new MLWaypoint[i];
    }
}
