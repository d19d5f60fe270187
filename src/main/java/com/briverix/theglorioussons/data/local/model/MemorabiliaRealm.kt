/*
 * Stores one memorabilia record in Realm: a path and description tied to an owner id, and keyed by
 * id. Realm builds instances with the no-arg constructor, while the secondary constructor sets all
 * four fields at once.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class MemorabiliaRealm() : RealmObject() {
    constructor(
        id: String?,
        path: String?,
        description: String?,
        ownerId: String?
    ) : this() {
        this.id = id
        this.path = path
        this.description = description
        this.ownerId = ownerId
    }

    @PrimaryKey var id: String? = null
    var path: String? = null
    var description: String? = null
    var ownerId: String? = null

    companion object {
        /**
         * These are the property names as strings, for use in Realm queries.
         */
        const val ID = "id"
        const val PATH = "path"
        const val DESCRIPTION = "description"
        const val OWNER_ID = "ownerId"
    }
}
