/*
 * Rebuilds MLRoute objects from a Parcel through MLRoute's Parcel constructor, and allocates empty
 * MLRoute arrays of a requested length.
 */
package com.valsania.scannav.graphics;

import android.os.Parcel;
import android.os.Parcelable;

final class MLRouteCreator implements Parcelable.Creator {

    @Override
    public MLRoute createFromParcel(Parcel parcel) {
        return new MLRoute(parcel);
    }

    @Override
    public MLRoute[] newArray(int i) {
        return new MLRoute[i];
    }
}
