/*
 * Names what a deep link came from, and is Parcelable so it can travel in an intent extra, written
 * and read back by its constant name.
 */
package com.obnerex.community.deeplink

import android.os.Parcel
import android.os.Parcelable

/**
 * What a deep link came from; carried in the link's intent.
 */
enum class Source : Parcelable {
    Notification,
    Unknown;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Source> {
            // Reads the name that writeToParcel wrote; valueOf throws for a name that matches no
            // constant.
            override fun createFromParcel(parcel: Parcel): Source = valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<Source?> = arrayOfNulls(size)
        }
    }
}
