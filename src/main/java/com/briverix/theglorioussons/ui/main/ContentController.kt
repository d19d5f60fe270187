/*
 * Callbacks a content screen uses to ask its host to open image details with a set share-button
 * visibility, start media playback, or open a URL.
 */
package com.briverix.theglorioussons.ui.main

import android.view.View
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.util.ViewVisibility

interface ContentController {
    fun openDetails(image: String?, shareButtonVisibility: ViewVisibility)
    fun openMediaPlayer(mediaModel: MediaModel, shouldOpenLiveEvent: Boolean)
    fun openUrl(data: String, title: String, view: View?)
}
