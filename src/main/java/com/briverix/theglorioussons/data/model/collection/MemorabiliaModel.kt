/*
 * Represents a memorabilia item that Gson fills from the id, path, message and ownerId keys and
 * that can be passed between components as a Parcelable. The Parcel constructor and writeToParcel
 * must keep the same field order.
 */
package com.briverix.theglorioussons.data.model.collection

import android.os.Parcel
import android.os.Parcelable

import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.google.gson.annotations.SerializedName

data class MemorabiliaModel(
    @SerializedName("id") val id: String?,
    @SerializedName("path") val path: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("ownerId") val ownerId: String?
) : BaseModel(), Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(path)
        parcel.writeString(message)
        parcel.writeString(ownerId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Hashing uses only path, matching equals; a null path hashes to 0.
     */
    override fun hashCode(): Int {
        return path.hashCode()
    }

    /**
     * Equality looks only at path, so two items with the same path but a different id or message
     * compare equal, for example in a set.
     */
    override fun equals(other: Any?): Boolean {
        return path == (other as? MemorabiliaModel)?.path
    }

    companion object CREATOR : Parcelable.Creator<MemorabiliaModel> {
        override fun createFromParcel(parcel: Parcel): MemorabiliaModel {
            return MemorabiliaModel(parcel)
        }

        override fun newArray(size: Int): Array<MemorabiliaModel?> {
            return arrayOfNulls(size)
        }
    }
}
