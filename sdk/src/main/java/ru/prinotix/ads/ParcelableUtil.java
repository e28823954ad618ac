/*
 * Turns a Parcelable into bytes and back. unmarshall gives a raw parcel, so the reader must read
 * fields in the same order writeToParcel wrote them.
 */
package ru.prinotix.ads;

import android.os.Parcel;
import android.os.Parcelable;

class ParcelableUtil {

    static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // Recycled even when writing fails, so the parcel always goes back to the pool.
            parcel.recycle();
        }
    }

    /**
     * The returned parcel is at position 0; the caller recycles it.
     */
    static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // Parcel.unmarshall leaves the position at the end of the data, so it is rewound before
        // anything is read.
        parcel.setDataPosition(0);
        return parcel;
    }
}
