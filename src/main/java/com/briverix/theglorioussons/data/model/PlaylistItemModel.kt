/*
 * Playlist entry that is parcelable on its own and also embedded in MediaModel's playlist. The
 * four strings are written in order, then the nullable Boolean isVideo as a presence flag plus
 * value. Creator reads the same sequence back, so the field order here fixes the layout MediaModel
 * depends on.
 */
package com.briverix.theglorioussons.data.model

import android.os.Parcel
import android.os.Parcelable

data class PlaylistItemModel(
    var id: String?,
    var title: String?,
    var subtitle: String?,
    var url: String?,
    var isVideo: Boolean?
) : Parcelable {

    // region ~~~~~ Parcelable ~~~~~
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(id)
        writeString(title)
        writeString(subtitle)
        writeString(url)
        // presence flag first, then the value
        isVideo?.let {
            writeInt(1)
            // isVideo true writes 1, 1; false writes 1, 0; null writes only 0.
            writeInt(if (it) 1 else 0)
        } ?: writeInt(0)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<PlaylistItemModel> {
        override fun createFromParcel(parcel: Parcel) =
            with(parcel) {
                // A flag of 0 yields null, otherwise the next int decides true or false.
                PlaylistItemModel(
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() != 0) readInt() != 0 else null
                )
            }

        override fun newArray(size: Int): Array<PlaylistItemModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * Lets Android and MediaModel reach the creator as a static field.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PlaylistItemModel> = Creator()
    }
    // endregion
}
