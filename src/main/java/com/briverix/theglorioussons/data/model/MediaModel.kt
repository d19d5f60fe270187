/*
 * Media record that Android can pass between components as a Parcelable. writeToParcel writes each
 * field in a fixed order, and Creator.createFromParcel reads them back in exactly that order, so
 * the two must change together. Nullable non-string values are preceded by an int presence flag,
 * and playlist entries are written and read through PlaylistItemModel's own parcel format inside
 * the same parcel.
 */
package com.briverix.theglorioussons.data.model

import android.os.Parcel
import android.os.Parcelable

data class MediaModel(
    var id: String?,
    var date: String?,
    var photoUrl: String?,
    var playlist: List<PlaylistItemModel>?,
    var text: String?,
    var title: String?,
    var type: String?,
    var width: Long?,
    var height: Long?,
    var videoUrl: String? = null,
    var hasParsedUrl: Boolean = false
) : Parcelable {

    // region ~~~~~ Parcelable ~~~~~
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(id)
        writeString(date)
        writeString(photoUrl)
        // A non-null playlist writes flag 1, then the count, then each item; for example, two
        // items give 1, 2, item, item, while null writes a single 0.
        playlist?.let { list ->
            writeInt(1)
            writeInt(list.size)
            list.forEach { item ->
                item.writeToParcel(parcel, 0)
            }
        } ?: writeInt(0)
        writeString(text)
        writeString(title)
        writeString(type)
        // Longs have no nullable parcel form, so a flag of 1 precedes the value and 0 alone means
        // null; height follows the same scheme.
        width?.let {
            writeInt(1)
            writeLong(it)
        } ?: writeInt(0)
        height?.let {
            writeInt(1)
            writeLong(it)
        } ?: writeInt(0)
        writeString(videoUrl)
        // The Boolean is stored as an int, 1 for true and 0 for false.
        writeInt(if (hasParsedUrl) 1 else 0)
    }

    /**
     * Returns 0 because the model holds no file descriptors.
     */
    override fun describeContents() = 0

    class Creator : Parcelable.Creator<MediaModel> {
        /**
         * Arguments are evaluated top to bottom, so each read consumes the next value written by
         * writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): MediaModel = with(parcel) {
            MediaModel(
                readString(),
                readString(),
                readString(),
                if (readInt() != 0) {
                    (0 until readInt()).map {
                        // Each item reads its own fields from the shared parcel, leaving the
                        // position at the next MediaModel field.
                        PlaylistItemModel.CREATOR.createFromParcel(this)
                    }.toList()
                } else null,
                readString(),
                readString(),
                readString(),
                if (readInt() != 0) readLong() else null,
                if (readInt() != 0) readLong() else null,
                readString(),
                readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<MediaModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * The field must be a static field named CREATOR for Android to find the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MediaModel> = Creator()
    }
    // endregion
}
