package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Fields as BBMigration names them (version 5): order is nullable, isActive is required.
 */
@RealmClass
open class AlbumRealm(
    @PrimaryKey var id: String? = null,
    var title: String? = null,
    var subtitle: String? = null,
    var order: Long? = null,
    var image: String? = null,
    var isActive: Boolean = false
) : RealmObject()
