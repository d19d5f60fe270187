// Stand-in for the Cloud Firestore server (firebase-firestore): Google's servers cannot be reached
// here. One in-process document store serves the whole process; its data starts from
// firestore-seed.json (a class-path resource, copied from stubs/ by the build) and lives as long as
// the Application does, so each Robolectric test (a new Application) starts from the seed again.
// Writes apply at once and wake the snapshot listeners that watch the written document; task
// results and listener events arrive on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.TreeMap

internal object FirestoreServer {

    private const val SEED = "/firestore-seed.json"
    private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    private var application: Any? = null
    private val collections = HashMap<String, TreeMap<String, HashMap<String, Any?>>>()
    private val watches = mutableListOf<Watch>()

    class Watch(val collection: String, val documentId: String?, val query: Query?, val deliver: () -> Unit) {
        @Volatile var active = true
    }

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun newId(): String = (1..20).map { ID_CHARS.random() }.joinToString("")

    @Synchronized
    fun read(collection: String, id: String): Map<String, Any?>? =
        documents(collection)[id]?.let { copy(it) as HashMap<String, Any?> }

    @Synchronized
    fun query(query: Query): List<Pair<String, Map<String, Any?>>> {
        var found = documents(query.collection).entries.filter { query.matches(it.value) }
        if (query.orders.isNotEmpty()) {
            found = found.filter { entry -> query.orders.all { entry.value.containsKey(it) } }
            found = found.sortedWith { a, b ->
                query.orders.asSequence()
                    .map { field -> compareValues(a.value[field], b.value[field]) }
                    .firstOrNull { it != 0 }
                    ?: a.key.compareTo(b.key)
            }
        }
        return found.map { it.key to copy(it.value) as HashMap<String, Any?> }
    }

    @Synchronized
    fun set(collection: String, id: String, data: Any, merge: Boolean) {
        val fields = encode(data) as? HashMap<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a custom object")
        val before = documents(collection)[id]
        val after = if (merge && before != null) mergeInto(copy(before) as HashMap<String, Any?>, fields) else fields
        write(collection, id, before, after)
    }

    @Synchronized
    fun update(collection: String, id: String, fields: Map<String, Any?>) {
        val before = documents(collection)[id]
            ?: throw FirebaseFirestoreException(
                "NOT_FOUND: No document to update: $collection/$id",
                FirebaseFirestoreException.Code.NOT_FOUND
            )
        val after = copy(before) as HashMap<String, Any?>
        // Each key is stored as one top-level field even if it holds dots, unlike Cloud Firestore,
        // whose update reads a dotted key as a path into nested maps.
        fields.forEach { (field, value) -> after[field] = encode(value) }
        write(collection, id, before, after)
    }

    @Synchronized
    fun delete(collection: String, id: String) {
        documents(collection)[id]?.let { write(collection, id, it, null) }
    }

    @Synchronized
    fun watch(watch: Watch) {
        documents(watch.collection)
        watches += watch
        post { if (watch.active) watch.deliver() }
    }

    @Synchronized
    fun unwatch(watch: Watch) {
        watch.active = false
        watches -= watch
    }

    private fun write(collection: String, id: String, before: HashMap<String, Any?>?, after: HashMap<String, Any?>?) {
        if (after == null) documents(collection).remove(id) else documents(collection)[id] = after
        if (before == after) return
        watches.filter { watch ->
            watch.collection == collection && when (watch.documentId) {
                null -> watch.query!!.let { q -> before?.let(q::matches) == true || after?.let(q::matches) == true }
                else -> watch.documentId == id
            }
        }.forEach { watch -> post { if (watch.active) watch.deliver() } }
    }

    private fun documents(collection: String): TreeMap<String, HashMap<String, Any?>> {
        val current = currentApplication()
        if (current !== application) {
            application = current
            collections.clear()
            watches.forEach { it.active = false }
            watches.clear()
            loadSeed()
        }
        return collections.getOrPut(collection) { TreeMap() }
    }

    private fun loadSeed() {
        val text = FirestoreServer::class.java.getResourceAsStream(SEED)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalStateException("$SEED is not on the class path")
        val seed = JSONObject(text)
        seed.keys().forEach { collection ->
            val documents = TreeMap<String, HashMap<String, Any?>>()
            val source = seed.getJSONObject(collection)
            source.keys().forEach { id -> documents[id] = fromJson(source.getJSONObject(id)) as HashMap<String, Any?> }
            collections[collection] = documents
        }
    }

    private fun currentApplication(): Any? =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = fromJson(value.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list += fromJson(value.get(i)) }
        is Int, is Long -> (value as Number).toLong()
        is Number -> value.toDouble()
        else -> value
    }

    // Values as the real client stores them: whole numbers as Long, maps and lists as HashMap and
    // ArrayList, enums by name, other objects as the map of their getters.
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is Date -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> HashMap<String, Any?>().also { map -> value.forEach { (k, v) -> map[k.toString()] = encode(v) } }
        is Iterable<*> -> value.mapTo(ArrayList()) { encode(it) }
        is Array<*> -> value.mapTo(ArrayList()) { encode(it) }
        is Enum<*> -> value.name
        else -> HashMap<String, Any?>().also { map ->
            value.javaClass.methods
                .filter { it.parameterCount == 0 && !java.lang.reflect.Modifier.isStatic(it.modifiers) && it.name != "getClass" }
                .forEach { method ->
                    val property = when {
                        method.name.startsWith("get") && method.name.length > 3 -> method.name.substring(3)
                        method.name.startsWith("is") && method.name.length > 2 &&
                            method.returnType == Boolean::class.javaPrimitiveType -> method.name.substring(2)
                        else -> return@forEach
                    }
                    // Only public no-argument getters become fields here; Cloud Firestore also
                    // maps public fields and honours annotations such as @Exclude and
                    // @PropertyName, which this stub ignores.
                    map[property.replaceFirstChar { it.lowercaseChar() }] = encode(method.invoke(value))
                }
        }
    }

    private fun copy(value: Any?): Any? = when (value) {
        is HashMap<*, *> -> HashMap<String, Any?>().also { map -> value.forEach { (k, v) -> map[k as String] = copy(v) } }
        is ArrayList<*> -> value.mapTo(ArrayList()) { copy(it) }
        else -> value
    }

    // SetOptions.merge(): the given fields replace their old values, nested maps merge field by field.
    private fun mergeInto(target: HashMap<String, Any?>, fields: Map<String, Any?>): HashMap<String, Any?> {
        fields.forEach { (field, value) ->
            val old = target[field]
            target[field] = if (value is HashMap<*, *> && old is HashMap<*, *>) {
                mergeInto(old as HashMap<String, Any?>, value as HashMap<String, Any?>)
            } else value
        }
        return target
    }

    // Firestore's value order: null, booleans, numbers, dates, strings, then lists and maps.
    fun compareValues(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) {
            // Types this list leaves out all share rank 5, between strings and lists, and two
            // lists or two maps compare equal, unlike Cloud Firestore, which orders arrays element
            // by element and maps by their entries.
            null -> 0; is Boolean -> 1; is Number -> 2; is Date -> 3; is String -> 4; is List<*> -> 6; is Map<*, *> -> 7; else -> 5
        }
        if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Date -> a.compareTo(b as Date)
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }

    fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
}
