package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * content, type and unlocked came with schema version 3 (BBMigration).
 */
@RealmClass
open class RewardRealm(
    @PrimaryKey var id: String? = null,
    var description: String? = null,
    var image: String? = null,
    var order: Long? = null,
    var requiredStamps: Long? = null,
    var title: String? = null,
    var content: String? = null,
    var type: String? = null,
    var unlocked: String? = null
) : RealmObject()
