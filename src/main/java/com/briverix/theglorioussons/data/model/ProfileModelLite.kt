/*
 * Carries a profile summary (name, verified flag, location, picture) as a ContentModel that can
 * travel through a Parcel. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so reordering either side breaks the round trip.
 */
package com.briverix.theglorioussons.data.model

import android.os.Parcel
import android.os.Parcelable

import com.briverix.theglorioussons.data.model.collection.ContentModel

data class ProfileModelLite(
    var name: String?,
    var isVerified: Boolean,
    var location: String,
    var picture: String?
) : ContentModel(), Parcelable {
    /**
     * The Boolean travels as an Int, 1 for true and 0 for false; location is cast to non-null, so
     * reading a null there throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString() as String,
        parcel.readString()
    )


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(if (isVerified) 1 else 0)
        parcel.writeString(location)
        parcel.writeString(picture)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProfileModelLite> {
        override fun createFromParcel(parcel: Parcel): ProfileModelLite {
            return ProfileModelLite(parcel)
        }

        override fun newArray(size: Int): Array<ProfileModelLite?> {
            return arrayOfNulls(size)
        }
    }

}
