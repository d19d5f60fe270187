package com.briverix.theglorioussons.util.data

import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.google.gson.Gson
import org.json.JSONObject

class GsonUtils {

    private val gson = Gson()

    /**
     * Parses the "hits" of a user search answer. A null answer or one without hits gives an empty
     * list.
     */
    fun getUserSearchList(jsonObject: JSONObject?): List<UserSearchResponse> =
        jsonObject?.optJSONArray(HITS)?.let {
            gson.fromJson(it.toString(), Array<UserSearchResponse>::class.java).toList()
        } ?: listOf()

    // A JSON object of the given field names and values, e.g. ("qrCode" to "ABC") gives {"qrCode":"ABC"}
    fun getJsonFromFields(vararg fields: Pair<String, Any?>): JSONObject =
        JSONObject().apply { fields.forEach { (name, value) -> put(name, value) } }

    /**
     * Channel attributes are keyed by participant id ("<id>-name", "<id>-photo", "<id>-verified")
     * plus "isGroupChat" for group chats. Returns the keys that do not belong to the current user;
     * attributeCallbackListener gets those keys with their values before this returns.
     */
    fun getChannelAttributes(
        channelAttributesJsonObject: JSONObject,
        currentUserId: String,
        attributeCallbackListener: (HashMap<String, String>) -> Unit
    ): List<String> {
        val attributes = hashMapOf<String, String>()
        channelAttributesJsonObject.keys().forEach { key ->
            if (!key.startsWith("$currentUserId-")) attributes[key] = channelAttributesJsonObject.optString(key)
        }
        attributeCallbackListener(attributes)
        return attributes.keys.toList()
    }

    companion object {
        private const val HITS = "hits"
    }
}
