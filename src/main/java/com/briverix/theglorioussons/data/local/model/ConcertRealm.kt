package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Fields as BBMigration names them (version 5).
 */
@RealmClass
open class ConcertRealm(
    @PrimaryKey var id: String? = null,
    var date: String? = null,
    var venue: String? = null,
    var city: String? = null,
    var country: String? = null,
    var notes: String? = null,
    var isActive: Boolean = false
) : RealmObject()
