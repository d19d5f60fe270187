// Stand-in for the Cloud Firestore client (firebase-firestore): the package is not served and its
// servers cannot be reached. Collections, documents, queries and snapshot listeners work against
// the in-process FirestoreServer; tasks complete on the main looper.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.onMain

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference {
        // Only a single-segment path passes here, so a subcollection path fails, unlike Cloud
        // Firestore, which accepts any collection path with an odd number of segments.
        require(collectionPath.isNotEmpty() && '/' !in collectionPath) { "Invalid collection path: $collectionPath" }
        return CollectionReference(collectionPath)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    /**
     * Only NOT_FOUND exists in this stub; the real Code enum names many more failures.
     */
    enum class Code { NOT_FOUND }
}

open class Query internal constructor(
    internal val collection: String,
    internal val filters: List<Pair<String, (Any?) -> Boolean>>,
    internal val orders: List<String>
) {

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = FirestoreServer.encode(value)
        return Query(collection, filters + (field to { v: Any? -> FirestoreServer.same(v, wanted) }), orders)
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        val wanted = values.map { FirestoreServer.encode(it) }
        return Query(collection, filters + (field to { v: Any? -> wanted.any { FirestoreServer.same(v, it) } }), orders)
    }

    fun orderBy(field: String): Query = Query(collection, filters, orders + field)

    fun get(): Task<QuerySnapshot> = onMain { snapshot() }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        register(FirestoreServer.Watch(collection, null, this) { listener.onEvent(snapshot(), null) })

    internal fun matches(data: Map<String, Any?>): Boolean =
        filters.all { (field, test) -> data.containsKey(field) && test(data[field]) }

    private fun snapshot() = QuerySnapshot(
        FirestoreServer.query(this).map { (id, data) -> QueryDocumentSnapshot(id, data) }
    )
}

class CollectionReference internal constructor(path: String) : Query(path, emptyList(), emptyList()) {

    fun document(): DocumentReference = DocumentReference(collection, FirestoreServer.newId())

    fun document(documentPath: String): DocumentReference {
        // A slash is rejected here, while Cloud Firestore accepts a nested path that names a
        // document inside a subcollection.
        require(documentPath.isNotEmpty() && '/' !in documentPath) { "Invalid document path: $documentPath" }
        return DocumentReference(collection, documentPath)
    }
}

class DocumentReference internal constructor(private val collection: String, val id: String) {

    fun get(): Task<DocumentSnapshot> = onMain { snapshot() }

    fun set(data: Any): Task<Void> = write { FirestoreServer.set(collection, id, data, false) }

    fun set(data: Any, options: SetOptions): Task<Void> = write { FirestoreServer.set(collection, id, data, options.merge) }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> = write { FirestoreServer.update(collection, id, data) }

    fun delete(): Task<Void> = write { FirestoreServer.delete(collection, id) }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        register(FirestoreServer.Watch(collection, id, null) { listener.onEvent(snapshot(), null) })

    private fun snapshot() = DocumentSnapshot(id, FirestoreServer.read(collection, id))

    // The write applies now (listeners hear of it first); its task completes on the main looper.
    private fun write(change: () -> Unit): Task<Void> {
        val failure = try {
            change()
            null
        } catch (e: Exception) {
            e
        }
        return onMain { failure?.let { throw it } }
    }
}

private fun register(watch: FirestoreServer.Watch): ListenerRegistration {
    FirestoreServer.watch(watch)
    return object : ListenerRegistration {
        override fun remove() = FirestoreServer.unwatch(watch)
    }
}
