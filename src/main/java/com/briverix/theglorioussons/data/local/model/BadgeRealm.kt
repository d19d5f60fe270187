package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * A stamp as stored in Realm; StampsRepository maps its photoUrl and stampUrl to the model's photo
 * and stamp.
 */
@RealmClass
open class BadgeRealm(
    @PrimaryKey var id: String? = null,
    var date: String? = null,
    var name: String? = null,
    var photoUrl: String? = null,
    var stampUrl: String? = null,
    var isActive: Boolean = false
) : RealmObject()
