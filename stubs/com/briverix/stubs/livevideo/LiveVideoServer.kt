// Stand-in for the live-video platform behind the app's VideoStreamingService (an outside HTTP
// server). A small HTTP server on loopback, at the address of the app's setting
// R.string.video_streaming_base_url (src/main/res/values/config.xml), serving from live-video.json
// beside this file: the user login (a platform user per Firebase uid with a new auth key), channel
// details as seen by the user of an auth key, grants of channel access (kept in memory, made by the
// Functions stand-in's tikiGrantPermission) and video-on-demand playback for numeric video ids,
// which for a live channel's id is the channel's stream.
package com.briverix.stubs.livevideo

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LiveVideoServer {
    private const val CONFIG_FILE = "src/main/res/values/config.xml"
    private const val DATA_FILE = "stubs/com/briverix/stubs/livevideo/live-video.json"
    private const val FIRST_USER_ID = 501

    private class Channel(val id: Int, val serial: String, val live: Boolean, val hls: String, val access: Set<String>)
    private class User(val id: Int, val uid: String)

    private var server: HttpServer? = null
    private val gson = Gson()
    private var channels = listOf<Channel>()
    private var videos = mapOf<Int, String>()
    private val usersByUid = mutableMapOf<String, User>()
    private val uidsByAuthKey = mutableMapOf<String, String>()
    private val grants = mutableSetOf<Pair<Int, Int>>()

    /** The app's base URL for the platform, read from the app's resource file. */
    val baseUrl: String by lazy {
        val config = File(CONFIG_FILE).readText()
        Regex("name=\"video_streaming_base_url\"[^>]*>([^<]+)<").find(config)?.groupValues?.get(1)?.trim()
            ?: error("video_streaming_base_url missing in $CONFIG_FILE")
    }

    /** Starts the server with fresh data from the data file; does nothing when it already runs. */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        loadData()
        val uri = URI(baseUrl)
        server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "live-video-server").apply { isDaemon = true } }
            start()
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.let {
            it.stop(0)
            (it.executor as ExecutorService).shutdown()
        }
        server = null
    }

    /** Runs the server until the process ends. */
    @JvmStatic
    fun main(args: Array<String>) {
        start()
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        println("Live-video stand-in serving at $baseUrl")
        CountDownLatch(1).await()
    }

    private fun loadData() {
        val data = JsonParser().parse(File(DATA_FILE).readText()).asJsonObject
        channels = data.getAsJsonArray("channels").map { it.asJsonObject }.map { channel ->
            Channel(
                channel.get("id").asInt,
                channel.get("serial").asString,
                channel.get("live").asBoolean,
                channel.get("hls").asString,
                channel.getAsJsonArray("access").map { it.asString }.toSet()
            )
        }
        videos = data.getAsJsonArray("videos").map { it.asJsonObject }
            .associate { it.get("id").asInt to it.get("hls").asString }
        usersByUid.clear()
        uidsByAuthKey.clear()
        grants.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            method == "POST" && path == "/users/login" -> login(exchange)
            method == "GET" && path.startsWith("/channels/") -> channelDetails(exchange, path.removePrefix("/channels/"))
            method == "POST" && path == "/grants" -> grant(exchange)
            method == "GET" && path.startsWith("/vod/") && path.endsWith(".m3u8") ->
                videoOnDemand(exchange, path.removePrefix("/vod/").removeSuffix(".m3u8"))
            else -> reply(exchange, 404, failure("no such endpoint: $method $path"))
        }
    }

    // POST /users/login, form uid: the user's id and a new auth key.
    private fun login(exchange: HttpExchange) {
        val uid = form(exchange)["uid"]
        if (uid.isNullOrEmpty()) return reply(exchange, 400, failure("uid is required"))
        val (user, authKey) = synchronized(this) {
            val user = usersByUid.getOrPut(uid) { User(FIRST_USER_ID + usersByUid.size, uid) }
            val authKey = UUID.randomUUID().toString()
            uidsByAuthKey[authKey] = uid
            user to authKey
        }
        reply(exchange, 200, JsonObject().apply {
            addProperty("user_id", user.id)
            addProperty("auth_key", authKey)
        })
    }

    // GET /channels/{id} with the X-Auth-Key header: the channel as that user sees it.
    private fun channelDetails(exchange: HttpExchange, channelId: String) {
        val user = synchronized(this) {
            uidsByAuthKey[exchange.requestHeaders.getFirst("X-Auth-Key")]?.let { usersByUid[it] }
        } ?: return reply(exchange, 401, failure("unknown auth key"))
        val channel = channels.firstOrNull { it.id.toString() == channelId }
            ?: return reply(exchange, 404, failure("no channel $channelId"))
        val hasAccess = synchronized(this) { user.uid in channel.access || (user.id to channel.id) in grants }
        reply(exchange, 200, JsonObject().apply {
            add("channel", JsonObject().apply {
                addProperty("live", channel.live)
                addProperty("has_access", hasAccess)
                addProperty("channel_serial", channel.serial)
                add("video_streaming_source", if (channel.live) JsonObject().apply { addProperty("hls", channel.hls) } else null)
            })
        })
    }

    // POST /grants, form user_id and channel_id (the channel's id or serial): the user may watch it.
    private fun grant(exchange: HttpExchange) {
        val form = form(exchange)
        val userId = form["user_id"]?.toIntOrNull()
        val channelId = form["channel_id"]
        val channel = channels.firstOrNull { it.id.toString() == channelId || it.serial == channelId }
        val status = synchronized(this) {
            when {
                userId == null || usersByUid.values.none { it.id == userId } -> 404
                channel == null -> 404
                else -> 200.also { grants.add(userId to channel.id) }
            }
        }
        reply(exchange, status, JsonObject().apply { addProperty("status", status) })
    }

    // GET /vod/{videoId}.m3u8?user_id={id}: redirects a known user to the video's HLS source, or to a
    // live channel's stream when the user has access to it.
    private fun videoOnDemand(exchange: HttpExchange, videoId: String) {
        val userId = query(exchange)["user_id"]?.toIntOrNull()
        val user = synchronized(this) { usersByUid.values.firstOrNull { it.id == userId } }
            ?: return reply(exchange, 403, failure("unknown user"))
        // A live channel's id plays its stream for a user with access (the app's live event).
        val channel = channels.firstOrNull { it.id.toString() == videoId && it.live }
        val hasAccess = channel != null && synchronized(this) { user.uid in channel.access || (user.id to channel.id) in grants }
        val hls = videos[videoId.toIntOrNull()] ?: channel?.hls?.takeIf { hasAccess }
            ?: return reply(exchange, 404, failure("no video $videoId"))
        exchange.responseHeaders.add("Location", hls)
        exchange.sendResponseHeaders(302, -1)
    }

    private fun form(exchange: HttpExchange) = parameters(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun query(exchange: HttpExchange) = parameters(exchange.requestURI.rawQuery ?: "")

    private fun parameters(encoded: String): Map<String, String> =
        encoded.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    private fun failure(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
