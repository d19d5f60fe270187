package com.briverix.theglorioussons.data.model

import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel

/**
 * The user's profile as the screens use it. Fields are read from and written to the "profiles"
 * documents by FirebaseProfileManager and cached as ProfileRealm by ProfileRepository, both in this
 * positional order.
 */
data class ProfileModel(
    var name: String?,
    var username: String?,
    var email: String?,
    var qrCode: String?,
    var isNewsChecked: Boolean?,
    var id: String? = null,
    var photoPath: String? = null,
    var location: String? = null,
    var city: String? = null,
    var postalCode: String? = null,
    var country: String? = null,
    var dateOfBirth: String? = null,
    var nextReward: String? = null,
    var nrOfAlbums: Long = 0L,
    var nrOfConcerts: Long = 0L,
    var nrOfMerchs: Long = 0L,
    var nrOfRewards: Long = 0L,
    var nrOfStamps: Long = 0L,
    var rewardIds: List<String> = listOf(),
    var concertIds: List<String> = listOf(),
    var albumIds: List<String> = listOf(),
    var stampIds: List<String> = listOf(),
    // Each entry holds a merch "id" (String) and its "count" (Long)
    var merchIds: List<HashMap<String, Any>> = listOf(),
    var verified: Boolean = false,
    var isAdmin: Boolean? = false,
    var isPublicProfile: Boolean? = false,
    var photoUrl: String? = null,
    var isBeta: Boolean = false,
    var memorabilia: List<MemorabiliaModel> = listOf()
)
