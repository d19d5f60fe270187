package com.briverix.theglorioussons.data.remote.response

/**
 * A media document of the "feeds" collection as read from Firestore. Each playlist entry is the
 * document's map with "title", "subtitle", "url" and "video". videoUrl is the document's video
 * field, or its tikiVideoId as a string when it has one; photoUrl, videoUrl and hasParsedUrl are
 * replaced by the phone's values when MediaRepository keeps URLs already parsed.
 */
data class MediaResponse(
    val id: String?,
    val date: String?,
    var photoUrl: String?,
    val playlist: List<HashMap<String, Any>>?,
    val text: String?,
    val title: String?,
    val type: String?,
    val width: Long?,
    val height: Long?,
    var videoUrl: String? = null,
    var hasParsedUrl: Boolean = false
)
