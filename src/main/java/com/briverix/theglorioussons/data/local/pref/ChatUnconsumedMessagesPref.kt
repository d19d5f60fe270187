package com.briverix.theglorioussons.data.local.pref

import android.content.Context
import org.json.JSONArray

/**
 * The chat channels with unread messages, by channel SID, kept in the app's preferences (the file
 * named after the package, which LogoutUtils clears).
 */
class ChatUnconsumedMessagesPref(context: Context) {

    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    val unconsumedMessages: Int
        get() = getUnconsumedChannelSids().size

    fun getUnconsumedChannelSids(): List<String> {
        val sids = JSONArray(preferences.getString(UNCONSUMED_CHANNEL_SIDS, null) ?: "[]")
        return List(sids.length()) { sids.getString(it) }
    }

    fun saveUnconsumedChannelSids(channelSids: List<String>) {
        preferences.edit().putString(UNCONSUMED_CHANNEL_SIDS, JSONArray(channelSids).toString()).apply()
    }

    companion object {
        private const val UNCONSUMED_CHANNEL_SIDS = "unconsumed_channel_sids"
    }
}
