/*
 * The live-video platform's login answer, read by Gson and kept by TikiUserPref.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class TikiUserResponse(
    @SerializedName("user_id") val id: Int,
    @SerializedName("auth_key") val authKey: String
)
