package com.briverix.theglorioussons.data.local.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * A media feed item as cached on the phone. videoUrl holds the video's URL or, until it is parsed
 * on the phone, the platform's numeric video id; hasParsedUrl tells the two apart (see
 * MediaRepository).
 */
@RealmClass
open class MediaRealm(
    @PrimaryKey var id: String? = null,
    var date: String? = null,
    var photoUrl: String? = null,
    var playlist: RealmList<PlaylistItemRealm>? = RealmList(),
    var text: String? = null,
    var title: String? = null,
    var type: String? = null,
    var width: Long? = null,
    var height: Long? = null,
    var videoUrl: String? = null,
    var hasParsedUrl: Boolean = false
) : RealmObject()
