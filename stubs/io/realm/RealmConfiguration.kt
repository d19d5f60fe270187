// Stand-in for Realm's RealmConfiguration (io.realm:realm-android-library): the served Realm
// package carries Android-device native code only. Names the in-process store to open, the schema
// version it must reach and the migration that gets it there.
package io.realm

class RealmConfiguration private constructor(
    internal val name: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?
) {
    class Builder {
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        init {
            Realm.checkInitialized()
        }

        fun schemaVersion(schemaVersion: Long): Builder {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
            return this
        }

        fun migration(migration: RealmMigration): Builder {
            this.migration = migration
            return this
        }

        fun build() = RealmConfiguration(DEFAULT_NAME, schemaVersion, migration)
    }

    private companion object {
        const val DEFAULT_NAME = "default.realm"
    }
}
