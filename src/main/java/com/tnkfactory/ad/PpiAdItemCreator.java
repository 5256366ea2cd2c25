/*
 * Rebuilds PpiAdItem objects from a Parcel by creating an empty item and letting it read its own
 * fields; newArray only allocates.
 */
package com.tnkfactory.ad;

import android.os.Parcel;
import android.os.Parcelable;

class PpiAdItemCreator implements Parcelable.Creator<PpiAdItem> {

    @Override
    public PpiAdItem createFromParcel(Parcel in) {
        PpiAdItem item = new PpiAdItem();
        item.readFromParcel(in);
        return item;
    }

    @Override
    public PpiAdItem[] newArray(int size) {
        return new PpiAdItem[size];
    }
}
