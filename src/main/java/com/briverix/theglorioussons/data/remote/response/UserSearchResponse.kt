package com.briverix.theglorioussons.data.remote.response

import com.briverix.theglorioussons.data.model.ChatModel
import com.google.gson.annotations.SerializedName

/**
 * One user hit of the search index; objectId is the user's profile id.
 */
data class UserSearchResponse(
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("username") val username: String?,
    @SerializedName("photo") val photo: String?,
    @SerializedName("objectID") val objectId: String,
    @SerializedName("verified") val verified: Boolean
) : ChatModel()
