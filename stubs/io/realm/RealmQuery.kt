// Stand-in for Realm's RealmQuery and RealmResults (io.realm:realm-android-library): the served
// Realm package carries Android-device native code only. Queries run over the in-process store's
// records; results hold the managed (stored) instances, as a snapshot taken by findAll().
package io.realm

import java.lang.reflect.Field

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val store: RealmStore,
    private val clazz: Class<E>
) {
    private val conditions = mutableListOf<Pair<Field, Any?>>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = addEqual(fieldName, value)

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = addEqual(fieldName, value)

    fun findAll(): RealmResults<E> {
        realm.checkIfValid()
        return RealmResults(realm, store, clazz, store.all(clazz).filter { matches(it) })
    }

    fun findFirst(): E? {
        realm.checkIfValid()
        return store.all(clazz).firstOrNull { matches(it) }
    }

    private fun addEqual(fieldName: String, value: Any?): RealmQuery<E> {
        val field = RealmStore.field(clazz, fieldName)
        require(value == null || field.type.kotlin.javaObjectType.isInstance(value)) {
            "Field '$fieldName': type mismatch. Was ${value!!.javaClass.simpleName}, expected ${field.type.simpleName}."
        }
        conditions.add(field to value)
        return this
    }

    private fun matches(obj: E) = conditions.all { (field, value) -> field.get(obj) == value }
}

class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val store: RealmStore,
    private val clazz: Class<E>,
    items: List<E>
) : AbstractList<E>() {
    private val items = items.toMutableList()

    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]

    /** The same objects ordered by the field's value, ascending, nulls first. */
    @Suppress("UNCHECKED_CAST")
    fun sort(fieldName: String): RealmResults<E> {
        realm.checkIfValid()
        val field = RealmStore.field(clazz, fieldName)
        return RealmResults(realm, store, clazz, items.sortedWith { a, b ->
            compareValues(field.get(a) as Comparable<Any>?, field.get(b) as Comparable<Any>?)
        })
    }

    /** Deletes every object of these results from the store; true when there was any. */
    fun deleteAllFromRealm(): Boolean {
        realm.checkIfValid()
        store.checkWritable()
        items.forEach { store.remove(it) }
        val deleted = items.isNotEmpty()
        items.clear()
        return deleted
    }
}
