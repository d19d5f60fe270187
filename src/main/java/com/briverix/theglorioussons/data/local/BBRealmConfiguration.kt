/*
 * Builds the Realm configuration at schema version 10, so opening an older file runs BBMigration
 * to bring it up to date.
 */
package com.briverix.theglorioussons.data.local

import io.realm.RealmConfiguration

class BBRealmConfiguration {

    companion object {
        private const val SCHEMA_VERSION = 10L

        fun getConfiguration(): RealmConfiguration = RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(BBMigration())
                .build()
    }
}
