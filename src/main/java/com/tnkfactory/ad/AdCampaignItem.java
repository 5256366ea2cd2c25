/*
 * Carries one campaign action and its point payout. AdItem.setValues fills it, and the Parcel
 * constructor and writeToParcel move it through a Parcel.
 */
package com.tnkfactory.ad;

import android.os.Parcel;

/**
 * One action of an ad's campaign and the points it pays.
 */
public class AdCampaignItem {

    int actionType;
    long pointAmount;
    String pointUnit;
    String actionDescription;
    String userDescription;

    AdCampaignItem() {
    }

    /** Reads the fields in the order writeToParcel writes them. */
    AdCampaignItem(Parcel in) {
        actionType = in.readInt();
        pointAmount = in.readLong();
        pointUnit = in.readString();
        actionDescription = in.readString();
        userDescription = in.readString();
    }

    /**
     * The write order must match the Parcel constructor's read order exactly, so adding a field
     * means changing both in step.
     */
    void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actionType);
        dest.writeLong(pointAmount);
        dest.writeString(pointUnit);
        dest.writeString(actionDescription);
        dest.writeString(userDescription);
    }
}
