package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * One entry of a media playlist. Field names and types match BBMigration's version 6 step
 * (isVideo is a required boolean there).
 */
@RealmClass
open class PlaylistItemRealm(
    @PrimaryKey var id: String? = null,
    var title: String? = null,
    var subtitle: String? = null,
    var url: String? = null,
    var isVideo: Boolean = false
) : RealmObject()
