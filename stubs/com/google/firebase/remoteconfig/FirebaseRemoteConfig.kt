// Stand-in for Firebase Remote Config (firebase-config), whose values come from Google's servers.
// Defaults come from the app's XML resource (<defaultsMap><entry><key/><value/></entry>...);
// fetchAndActivate reads the server's values from remote_config_server.json beside this file (at
// most once per minimum fetch interval) and activates them. Active values win over defaults.
// State belongs to the running Application; tasks complete on the main looper.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.firebase.onMain
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Settings and defaults take effect as soon as setConfigSettingsAsync or setDefaultsAsync returns,
 * before their task completes, whereas Firebase stores both on a background executor and applies
 * them only once the returned task completes.
 */
class FirebaseRemoteConfig private constructor(private val app: Application) {

    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private val defaults = mutableMapOf<String, String>()
    private var active = emptyMap<String, String>()
    private var fetched: Map<String, String>? = null
    private var lastFetchMillis: Long? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return onMain { null }
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parsed = parseDefaults(resourceId)
        defaults.clear()
        defaults.putAll(parsed)
        return onMain { null }
    }

    /** Completes with true when newly fetched values were activated, false when there were none. */
    fun fetchAndActivate(): Task<Boolean> = onMain {
        val now = System.currentTimeMillis()
        val last = lastFetchMillis
        if (last == null || now - last >= settings.minimumFetchIntervalInSeconds * 1000) {
            fetched = readServerValues()
            lastFetchMillis = now
        }
        val pending = fetched
        fetched = null
        if (pending != null) active = pending
        pending != null
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getLong(key: String): Long = listOf(active[key], defaults[key]).firstNotNullOfOrNull { it?.toLongOrNull() } ?: 0L

    private fun readServerValues(): Map<String, String> {
        val text = FirebaseRemoteConfig::class.java.getResourceAsStream(SERVER_FILE)!!.bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        return json.keys().asSequence().associateWith { json.get(it).toString() }
    }

    private fun parseDefaults(resourceId: Int): Map<String, String> {
        val values = mutableMapOf<String, String>()
        val parser = app.resources.getXml(resourceId)
        try {
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name
                        if (tag == "entry") {
                            key = null
                            value = null
                        }
                    }
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text.trim()
                        "value" -> value = parser.text.trim()
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry" && key != null && value != null) values[key] = value
                        tag = null
                    }
                }
            }
        } finally {
            parser.close()
        }
        return values
    }

    companion object {
        private const val SERVER_FILE = "remote_config_server.json"
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = ActivityThread.currentApplication()
            return instance?.takeIf { it.app === app } ?: FirebaseRemoteConfig(app).also { instance = it }
        }
    }
}
