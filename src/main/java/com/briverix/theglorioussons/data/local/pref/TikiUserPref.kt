package com.briverix.theglorioussons.data.local.pref

import android.content.Context
import com.briverix.theglorioussons.data.remote.response.TikiUserResponse

/**
 * Keeps the live-video platform's login result in the app's preferences (the file named after the
 * package, which LogoutUtils clears).
 */
class TikiUserPref(context: Context) {

    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * Null until a login result has been saved.
     */
    fun getTikiUser(): TikiUserResponse? =
        preferences.getString(AUTH_KEY, null)?.let { TikiUserResponse(preferences.getInt(USER_ID, 0), it) }

    fun setTikiUser(tikiUser: TikiUserResponse) {
        preferences.edit().putInt(USER_ID, tikiUser.id).putString(AUTH_KEY, tikiUser.authKey).apply()
    }

    companion object {
        private const val USER_ID = "tiki_user_id"
        private const val AUTH_KEY = "tiki_auth_key"
    }
}
