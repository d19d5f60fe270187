/*
 * Persists a user profile in Realm, keyed by id. It holds contact and location strings, flags,
 * counters, lists of related id strings, and lists of MemorabiliaRealm and MerchMapRealm objects.
 * Realm builds instances through the no-arg constructor. App code uses the secondary constructor,
 * which takes plain Kotlin lists and copies them into new RealmLists. The companion constants give
 * field names for queries.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ProfileRealm() : RealmObject() {
    /**
     * Only id, email, qrCode and isNewsChecked have no defaults. The concerts, albums, stamps and
     * merch arguments are stored in concertIds, albumIds, stampIds and merchIds.
     */
    constructor(
        id: String?,
        email: String?,
        qrCode: String?,
        isNewsChecked: Boolean?,
        photoPath: String? = null,
        photoUrl: String? = null,
        name: String? = null,
        username: String? = null,
        location: String? = null,
        city: String? = null,
        postalCode: String? = null,
        country: String? = null,
        dateOfBirth: String? = null,
        nextReward: String? = null,
        nrOfAlbums: Long = 0,
        nrOfConcerts: Long = 0,
        nrOfMerchs: Long = 0,
        nrOfRewards: Long = 0,
        nrOfStamps: Long = 0,
        rewardIds: List<String> = emptyList(),
        concerts: List<String> = emptyList(),
        albums: List<String> = emptyList(),
        stamps: List<String> = emptyList(),
        merch: List<MerchMapRealm> = emptyList(),
        memorabilia: List<MemorabiliaRealm> = emptyList(),
        verified: Boolean = false,
        isAdmin: Boolean? = false,
        isPublicProfile: Boolean? = false
    ) : this() {
        this.id = id
        this.email = email
        this.qrCode = qrCode
        this.isNewsChecked = isNewsChecked
        this.photoPath = photoPath
        this.photoUrl = photoUrl
        this.name = name
        this.username = username
        this.location = location
        this.city = city
        this.postalCode = postalCode
        this.country = country
        this.dateOfBirth = dateOfBirth
        this.isAdmin = isAdmin
        this.isPublicProfile = isPublicProfile
        this.nextReward = nextReward
        // Counters are set separately from the lists, so passing three albums and leaving
        // nrOfAlbums at 0 stores 0.
        this.nrOfAlbums = nrOfAlbums
        this.nrOfConcerts = nrOfConcerts
        this.nrOfMerchs = nrOfMerchs
        this.nrOfRewards = nrOfRewards
        this.nrOfStamps = nrOfStamps
        this.verified = verified

        // Parameters shadow the properties, so this. refers to the field and the bare name reads
        // the argument. An empty argument leaves an empty list.
        this.rewardIds = RealmList()
        this.rewardIds.addAll(rewardIds)
        this.concertIds = RealmList()
        this.concertIds.addAll(concerts)
        this.albumIds = RealmList()
        this.albumIds.addAll(albums)
        this.stampIds = RealmList()
        this.stampIds.addAll(stamps)
        this.merchIds = RealmList()
        // merchIds holds MerchMapRealm objects, not id strings.
        this.merchIds.addAll(merch)
        this.memorabilia = RealmList()
        this.memorabilia.addAll(memorabilia)
    }

    /**
     * Realm keeps one stored object per id value.
     */
    @PrimaryKey var id: String? = null
    var email: String? = null
    var qrCode: String? = null
    var isNewsChecked: Boolean? = null
    var photoPath: String? = null
    var photoUrl: String? = null
    var name: String? = null
    var username: String? = null
    var location: String? = null
    var city: String? = null
    var postalCode: String? = null
    var country: String? = null
    var dateOfBirth: String? = null
    /**
     * These nullable flags start as false, unlike isNewsChecked, which starts as null.
     */
    var isAdmin: Boolean? = false
    var isPublicProfile: Boolean? = false
    var nextReward: String? = null
    var nrOfAlbums: Long = 0
    var nrOfConcerts: Long = 0
    var nrOfMerchs: Long = 0
    var nrOfRewards: Long = 0
    var nrOfStamps: Long = 0
    var verified: Boolean = false

    var rewardIds: RealmList<String> = RealmList()
    var concertIds: RealmList<String> = RealmList()
    var albumIds: RealmList<String> = RealmList()
    var stampIds: RealmList<String> = RealmList()
    var memorabilia: RealmList<MemorabiliaRealm> = RealmList()
    var merchIds: RealmList<MerchMapRealm> = RealmList()

    /**
     * Each constant matches its property name as a string, so renaming a property without updating
     * its constant breaks the queries that use it.
     */
    companion object {
        const val ID = "id"
        const val NAME = "name"
        const val PUBLIC_PROFILE = "isPublicProfile"
    }
}
