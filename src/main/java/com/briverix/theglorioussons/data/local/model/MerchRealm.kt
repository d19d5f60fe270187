package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Fields as BBMigration names them (version 4): order is nullable, count is required.
 */
@RealmClass
open class MerchRealm(
    @PrimaryKey var id: String? = null,
    var image: String? = null,
    var order: Long? = null,
    var title: String? = null,
    var count: Long = 0
) : RealmObject()
