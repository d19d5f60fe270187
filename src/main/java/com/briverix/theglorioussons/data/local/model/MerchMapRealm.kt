package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * One entry of the profile's merch list: a merch id and how many of it the profile owns.
 */
@RealmClass
open class MerchMapRealm(
    @PrimaryKey var id: String? = null,
    var count: Long = 0
) : RealmObject()
