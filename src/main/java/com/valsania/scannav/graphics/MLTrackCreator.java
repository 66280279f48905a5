/*
 * Recreates MLTrack instances by handing the Parcel to MLTrack's own constructor, and creates
 * null-filled MLTrack arrays of a given size.
 */
package com.valsania.scannav.graphics;

import android.os.Parcel;
import android.os.Parcelable;

final class MLTrackCreator implements Parcelable.Creator {

    @Override
    public MLTrack createFromParcel(Parcel parcel) {
        return new MLTrack(parcel);
    }

    @Override
    public MLTrack[] newArray(int i) {
        return new MLTrack[i];
    }
}
