// Stand-in for Cloud Functions for Firebase (firebase-functions): Google's servers and the package
// are not served here. The callable functions the app calls run in-process off the main thread and
// do their work against the live-video platform's stand-in (com.briverix.stubs.livevideo) over
// HTTP; their Tasks complete on the main looper.
package com.google.firebase.functions

import android.os.Handler
import android.os.Looper
import com.briverix.stubs.livevideo.LiveVideoServer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        internal val instance = FirebaseFunctions()
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> {
        val source = TaskCompletionSource<HttpsCallableResult>()
        val mainHandler = Handler(Looper.getMainLooper())
        worker.execute {
            try {
                val result = HttpsCallableResult(run(data))
                mainHandler.post { source.setResult(result) }
            } catch (e: Exception) {
                mainHandler.post { source.setException(e) }
            }
        }
        return source.task
    }

    private fun run(data: Any?): Any? = when (name) {
        "tikiGrantPermission" -> tikiGrantPermission(data as? Map<*, *> ?: throw IllegalArgumentException("INVALID_ARGUMENT: data must be a map"))
        else -> throw IllegalArgumentException("NOT_FOUND: no callable function $name")
    }

    // Grants the platform user access to the channel (id or serial); answers {"status": the platform's HTTP status}.
    private fun tikiGrantPermission(data: Map<*, *>): HashMap<String, Any> {
        val userId = data["user_id"]?.toString() ?: throw IllegalArgumentException("INVALID_ARGUMENT: user_id is required")
        val channelId = data["channel_id"]?.toString() ?: throw IllegalArgumentException("INVALID_ARGUMENT: channel_id is required")
        val body = "user_id=${URLEncoder.encode(userId, "UTF-8")}&channel_id=${URLEncoder.encode(channelId, "UTF-8")}"
        val connection = URL(LiveVideoServer.baseUrl + "grants").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status >= 500) throw IOException("INTERNAL: live-video platform answered $status")
            return hashMapOf("status" to status)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        val worker = Executors.newCachedThreadPool { runnable -> Thread(runnable, "firebase-functions").apply { isDaemon = true } }
    }
}
