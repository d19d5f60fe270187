/*
 * Builds a mutable list of fake AlbumModel entries, each flagged as a placeholder and given the
 * placeholder drawable, so a list can show that many empty album slots.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel

object AlbumPlaceholderBuilder {

    /*
     * Build a list of placeholders of the given number
     */
    fun getPlaceholderAlbums(placeholderCount: Int) = mutableListOf<AlbumModel>().apply {
        // A count of zero or less makes no pass through the loop and gives an empty list.
        for (i in 0 until placeholderCount) {
            add(
                AlbumModel(
                    "0",
                    "",
                    "",
                    0L,
                    null,
                    isPlaceholder = true,
                    imageDrawableRes = R.drawable.ic_album_placeholder
                )
            )
        }
    }
}
