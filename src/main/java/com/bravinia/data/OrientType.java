/*
 * Converts a two-value screen orientation to and from ordinals, constant names and Android
 * Parcels. A Parcel carries only the ordinal, and CREATOR turns it back into a constant.
 */
package com.bravinia.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum OrientType implements Parcelable {
    Portrait,         // 竖屏显示
    LandScape;        // 横屏显示

    public static final String TAG = OrientType.class.getSimpleName();
    /**
     * Indexes values() directly, so an ordinal outside 0..1 throws ArrayIndexOutOfBoundsException.
     * Reordering the constants changes what every stored int means.
     */
    public static OrientType fromOrdinal(final int ordinal) {
        return OrientType.values()[ordinal];
    }

    /**
     * Falls back to Portrait when the name matches no constant exactly, since matching is
     * case-sensitive. For example, "landscape" logs a stack trace and returns Portrait.
     */
    public static OrientType fromName(String name) {
        OrientType value = Portrait;
        try {
            value = OrientType.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return  value;
    }

// Implementing the Parcelable interface
    public int describeContents() { return 0; }

    /**
     * Writes only the ordinal, so the writer and CREATOR must agree on the constant order.
     */
    public void writeToParcel(Parcel dataOut, int flags) {
        dataOut.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator< OrientType > CREATOR = new Parcelable.Creator< OrientType >() {
        public OrientType readFromParcel(Parcel dataIn) { return OrientType.values()[dataIn.readInt()]; }

        public OrientType[ ] newOrientTypeArray(int size) { return new OrientType[size]; }

        @Override
        public OrientType createFromParcel(Parcel dataIn) { return readFromParcel(dataIn); }

        @Override
        public OrientType[ ] newArray(int size) { return newOrientTypeArray(size); }
    };
}
