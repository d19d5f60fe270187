/*
 * Upgrades a stored Realm schema one version at a time, from any version from 1 to 9 up to version
 * 10. migrate copies the old version into oldVersionLocal and then calls every step in ascending
 * order. Each step acts only when that counter equals the version just below its target, and
 * increments it when done, so one call runs an unbroken chain of steps. A file at version 6, for
 * example, skips the steps for 2 through 6 and then runs 7, 8, 9 and 10. Schema classes are found
 * by the model classes' simple names, and fields by the string constants.
 */
package com.briverix.theglorioussons.data.local

import com.briverix.theglorioussons.data.local.model.AlbumRealm
import com.briverix.theglorioussons.data.local.model.ConcertRealm
import com.briverix.theglorioussons.data.local.model.MediaRealm
import com.briverix.theglorioussons.data.local.model.MemorabiliaRealm
import com.briverix.theglorioussons.data.local.model.MerchMapRealm
import com.briverix.theglorioussons.data.local.model.MerchRealm
import com.briverix.theglorioussons.data.local.model.PlaylistItemRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.local.model.RewardRealm

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmSchema

class BBMigration : RealmMigration {

    companion object {
        /**
         * Schema classes are looked up by these simple names, so they must stay equal to the class
         * names already stored in the file.
         */
        private val PROFILE_REALM: String = ProfileRealm::class.java.simpleName
        private val REWARDS_REALM: String = RewardRealm::class.java.simpleName
        private val CONCERTS_REALM: String = ConcertRealm::class.java.simpleName
        private val ALBUMS_REALM: String = AlbumRealm::class.java.simpleName
        private val MERCH_REALM: String = MerchRealm::class.java.simpleName
        private val MERCH_MAP_REALM: String = MerchMapRealm::class.java.simpleName
        private val MEDIA_REALM: String = MediaRealm::class.java.simpleName
        private val PLAYLIST_ITEM_REALM: String = PlaylistItemRealm::class.java.simpleName
        private val MEMORABILIA_REALM: String = MemorabiliaRealm::class.java.simpleName

        /**
         * Some strings repeat across constants ("id", "title", "subtitle"); each repeat is used on
         * a different class or names the same field.
         */
        private const val ALBUMS = "albumIds"
        private const val CITY = "city"
        private const val COUNT = "count"
        private const val CONCERTS = "concertIds"
        private const val MERCH = "merchIds"
        private const val DATE = "date"
        private const val NOTES = "notes"
        private const val VENUE = "venue"
        private const val IMAGE = "image"
        private const val TITLE = "title"
        private const val TYPE = "type"
        private const val ORDER = "order"
        private const val ACTIVE = "isActive"
        private const val SUBTITLE = "subtitle"
        private const val VERIFIED = "verified"
        private const val COUNTRY = "country"
        private const val CONTENT = "content"
        private const val UNLOCKED = "unlocked"
        private const val USERNAME = "username"
        private const val NR_OF_STAMPS = "nrOfStamps"
        private const val NR_OF_ALBUMS = "nrOfAlbums"
        private const val NR_OF_MERCHS = "nrOfMerchs"
        private const val POSTAL_CODE = "postalCode"
        private const val NR_OF_REWARDS = "nrOfRewards"
        private const val NR_OF_CONCERTS = "nrOfConcerts"
        private const val IS_PUBLIC_PROFILE = "isPublicProfile"
        private const val PLAYLIST = "playlist"
        private const val PLAYLIST_ITEM_ID = "id"
        private const val PLAYLIST_ITEM_URL = "url"
        private const val PLAYLIST_ITEM_TITLE = "title"
        private const val PLAYLIST_ITEM_IS_VIDEO = "isVideo"
        private const val PLAYLIST_ITEM_SUBTITLE = "subtitle"

        private const val MEMORABILIA = "memorabilia"
        private const val MEMORABILIA_ID = "id"
        private const val MEMORABILIA_PATH = "path"
        private const val MEMORABILIA_DESCRIPTION = "description"
        private const val MEMORABILIA_OWNER_ID = "ownerId"

        private const val ID = "id"
    }

    /**
     * Version the stored schema has reached so far within a migrate call; it is set from
     * oldVersion and then advanced by each step that runs, and it is the only state the steps
     * share.
     */
    private var oldVersionLocal = 0L

    /**
     * The end point is fixed by the last step, not by newVersion: every step is attempted, and
     * those whose start version doesn't match the counter do nothing.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        oldVersionLocal = oldVersion

        // without a schema there is nothing to migrate
        if (schema == null) return

        // These calls must stay in ascending order: if migrateToVersion3 ran before
        // migrateToVersion2, a version-1 file would get the profile fields but miss the reward
        // fields, because the counter would reach 2 only after step 3 had been passed.
        migrateToVersion2(schema)
        migrateToVersion3(schema)
        migrateToVersion4(schema)
        migrateToVersion5(schema)
        migrateToVersion6(schema)
        migrateToVersion7(schema)
        migrateToVersion8(schema)
        migrateToVersion9(schema)
        migrateToVersion10(schema)
    }

    // Added city and country fields to the profile
    private fun migrateToVersion2(schema: RealmSchema) {
        if (oldVersionLocal == 1L) {
            // With ?. a missing class is skipped without error, yet the counter below still
            // advances, so the step is not retried.
            schema.get(PROFILE_REALM)?.addField(CITY, String::class.java)
            schema.get(PROFILE_REALM)?.addField(COUNTRY, String::class.java)
            oldVersionLocal++
        }
    }

    // add new reward fields
    private fun migrateToVersion3(schema: RealmSchema) {
        if (oldVersionLocal == 2L) {
            schema.get(REWARDS_REALM)?.addField(CONTENT, String::class.java)
            schema.get(REWARDS_REALM)?.addField(TYPE, String::class.java)
            schema.get(REWARDS_REALM)?.addField(UNLOCKED, String::class.java)
            oldVersionLocal++
        }
    }

    // add merchandise functionality
    private fun migrateToVersion4(schema: RealmSchema) {
        if (oldVersionLocal == 3L) {
            // In Kotlin, Long::class.java is the primitive long type, so these fields are
            // required; order is then made nullable explicitly, while count stays required.
            schema.create(MERCH_REALM)
                .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField(IMAGE, String::class.java)
                .addField(ORDER, Long::class.java).setNullable(ORDER, true)
                .addField(TITLE, String::class.java)
                .addField(COUNT, Long::class.java)


            schema.create(MERCH_MAP_REALM)
                .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField(COUNT, Long::class.java)


            // The !! cannot fail because MerchMap was created just above; merchIds becomes a list
            // of links to it.
            schema.get(PROFILE_REALM)?.addRealmListField(MERCH, schema.get(MERCH_MAP_REALM)!!)
            oldVersionLocal++
        }
    }

    // add concerts and albums
    private fun migrateToVersion5(schema: RealmSchema) {
        if (oldVersionLocal == 4L) {
            // New required long fields on existing profiles get Realm's default for the type,
            // while isPublicProfile is made nullable so existing rows hold null.
            schema.get(PROFILE_REALM)?.addField(NR_OF_ALBUMS, Long::class.java)
            schema.get(PROFILE_REALM)?.addField(NR_OF_CONCERTS, Long::class.java)
            schema.get(PROFILE_REALM)?.addField(NR_OF_MERCHS, Long::class.java)
            schema.get(PROFILE_REALM)?.addField(NR_OF_REWARDS, Long::class.java)
            schema.get(PROFILE_REALM)?.addField(NR_OF_STAMPS, Long::class.java)
            schema.get(PROFILE_REALM)?.addField(IS_PUBLIC_PROFILE, Boolean::class.java)?.setNullable(IS_PUBLIC_PROFILE, true)
            schema.create(CONCERTS_REALM)
                .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField(DATE, String::class.java)
                .addField(VENUE, String::class.java)
                .addField(CITY, String::class.java)
                .addField(COUNTRY, String::class.java)
                .addField(NOTES, String::class.java)
                .addField(ACTIVE, Boolean::class.java)
            schema.create(ALBUMS_REALM)
                .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField(TITLE, String::class.java)
                .addField(SUBTITLE, String::class.java)
                .addField(ORDER, Long::class.java).setNullable(ORDER, true)
                .addField(IMAGE, String::class.java)
                .addField(ACTIVE, Boolean::class.java)
            // concertIds and albumIds are lists of plain String values, not links to the Concert
            // and Album classes created above.
            schema.get(PROFILE_REALM)?.addRealmListField(CONCERTS, String::class.java)
            schema.get(PROFILE_REALM)?.addRealmListField(ALBUMS, String::class.java)
            oldVersionLocal++
        }
    }

    //added media realm
    private fun migrateToVersion6(schema: RealmSchema) {
        if (oldVersionLocal == 5L) {
            // The playlist item class is created first so that the list below can link to it,
            // which also makes its !! safe.
            schema.create(PLAYLIST_ITEM_REALM)
                .addField(PLAYLIST_ITEM_ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField(PLAYLIST_ITEM_TITLE, String::class.java)
                .addField(PLAYLIST_ITEM_SUBTITLE, String::class.java)
                .addField(PLAYLIST_ITEM_URL, String::class.java)
                .addField(PLAYLIST_ITEM_IS_VIDEO, Boolean::class.java)


            // If the media class is missing, ?. skips adding the playlist and the counter still
            // advances.
            schema.get(MEDIA_REALM)?.addRealmListField(
                PLAYLIST,
                schema.get(PLAYLIST_ITEM_REALM)!!
            )
            oldVersionLocal++
        }
    }

    //added verified field
    private fun migrateToVersion7(schema: RealmSchema) {
        if (oldVersionLocal == 6L) {
            schema.get(PROFILE_REALM)?.addField(VERIFIED, Boolean::class.java)
            oldVersionLocal++
        }
    }

    //added username and postal code fields
    private fun migrateToVersion8(schema: RealmSchema) {
        if (oldVersionLocal == 7L) {
            schema.get(PROFILE_REALM)?.addField(USERNAME, String::class.java)
            schema.get(PROFILE_REALM)?.addField(POSTAL_CODE, String::class.java)
            oldVersionLocal++
        }
    }

    //added memorabilia realm keyed by path
    private fun migrateToVersion9(schema: RealmSchema) {
        if (oldVersionLocal == 8L) {
            // At this version the memorabilia class has a single field, path, which is its primary
            // key.
            schema.create(MEMORABILIA_REALM)
                .addField(MEMORABILIA_PATH, String::class.java, FieldAttribute.PRIMARY_KEY)
            oldVersionLocal++
        }
    }

    //memorabilia keyed by id with more fields, linked to the profile
    private fun migrateToVersion10(schema: RealmSchema) {
        if (oldVersionLocal == 9L) {
            val memorabiliaSchema = schema.get(MEMORABILIA_REALM)

            // Path stops being the primary key and keeps its values; each stored row's new id is
            // its path, so the ids are unique when id becomes the primary key.
            memorabiliaSchema?.removePrimaryKey()
            // The chain's order matters: transform fills id from path before addPrimaryKey makes
            // id the key, since otherwise every existing row would still hold a null id;
            // description and ownerId come afterwards and are null on existing rows.
            memorabiliaSchema?.addField(
                MEMORABILIA_ID,
                String::class.java
            )
                ?.transform { it.setString(MEMORABILIA_ID, it.getString(MEMORABILIA_PATH)) }
                ?.addPrimaryKey(MEMORABILIA_ID)
                ?.addField(MEMORABILIA_DESCRIPTION, String::class.java)
                ?.addField(MEMORABILIA_OWNER_ID, String::class.java)

            // The comparison with false is needed because the receiver is nullable: when the
            // profile class is missing, hasField yields null and the block is skipped. merchIds is
            // added here, linking to the memorabilia class, only when the profile lacks it.
            if (schema.get(PROFILE_REALM)?.hasField(MERCH) == false) {
                schema.get(PROFILE_REALM)?.addRealmListField(
                    MERCH,
                    memorabiliaSchema
                )
            }

            // The !! throws, aborting the migration, if no memorabilia class exists at this point.
            schema.get(PROFILE_REALM)?.addRealmListField(
                MEMORABILIA,
                schema.get(MEMORABILIA_REALM)!!
            )

            // This leaves the counter at 10, the SCHEMA_VERSION set in BBRealmConfiguration.
            oldVersionLocal++
        }
    }
}
