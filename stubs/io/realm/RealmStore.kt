// Part of the Realm stand-in (io.realm:realm-android-library, whose served package carries
// Android-device native code only): the in-process store behind one configuration name. It holds
// the managed instances of each model class, keyed by the @PrimaryKey field, the schema version and
// the recorded schema. A model class enters the recorded schema, with its fields as declared, when
// the store first meets it, unless a migration has created it already. Writes need the write lock
// that beginTransaction takes; cancelling restores the state taken at its start.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

internal data class FieldInfo(val type: String, var nullable: Boolean, var primaryKey: Boolean)

internal class RealmStore(var version: Long) {
    private val lock = ReentrantLock()
    private val records = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    val schema = LinkedHashMap<String, LinkedHashMap<String, FieldInfo>>()
    private var snapshot: Snapshot? = null

    private class Snapshot(
        val version: Long,
        val records: Map<Class<*>, List<RealmObject>>,
        val values: Map<RealmObject, List<Any?>>,
        val lists: Map<MutableList<Any?>, List<Any?>>,
        val schema: Map<String, Map<String, FieldInfo>>
    )

    fun begin() {
        check(!lock.isHeldByCurrentThread) { "The Realm is already in a write transaction" }
        lock.lock()
        snapshot = takeSnapshot()
    }

    fun commit() {
        check(lock.isHeldByCurrentThread) { "Changes cannot be committed: the Realm is not in a write transaction" }
        snapshot = null
        lock.unlock()
    }

    fun cancelIfOpen() {
        if (!lock.isHeldByCurrentThread) return
        snapshot?.let { restore(it) }
        snapshot = null
        lock.unlock()
    }

    fun isWriting() = lock.isHeldByCurrentThread

    fun checkWritable() = check(isWriting()) {
        "Cannot modify managed objects outside of a write transaction."
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> all(clazz: Class<E>): List<E> {
        meet(clazz)
        return (records[clazz]?.toList() ?: emptyList()) as List<E>
    }

    /**
     * The stored record for the source: the record with the same primary key updated from it, or a
     * new one. Objects it links and list elements are stored the same way; copies maps each source
     * already handled to its record.
     */
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun copyIn(source: RealmObject, copies: IdentityHashMap<RealmObject, RealmObject>): RealmObject {
        copies[source]?.let { return it }
        val clazz = source.javaClass
        meet(clazz)
        val list = records.getOrPut(clazz) { mutableListOf() }
        val key = primaryKeyField(clazz)
        val target = when {
            source.store === this -> source
            key != null -> list.firstOrNull { key.get(it) == key.get(source) }
            else -> null
        } ?: newInstance(clazz).also {
            it.store = this
            list.add(it)
        }
        copies[source] = target
        for (field in fields(clazz)) {
            val value = copyValue(field.get(source), copies)
            val current = field.get(target)
            if (value is RealmList<*> && current is RealmList<*>) {
                (current as MutableList<Any?>).run {
                    clear()
                    addAll(value)
                }
            } else {
                field.set(target, value)
            }
        }
        return target
    }

    private fun copyValue(value: Any?, copies: IdentityHashMap<RealmObject, RealmObject>): Any? = when (value) {
        is RealmObject -> copyIn(value, copies)
        is RealmList<*> -> RealmList<Any?>().apply { value.forEach { add(copyValue(it, copies)) } }
        else -> value
    }

    /** Removes the record, and every link and list element that points at it. */
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun remove(obj: RealmObject) {
        if (obj.store !== this) return
        records[obj.javaClass]?.removeAll { it === obj }
        obj.store = null
        records.values.flatten().forEach { holder ->
            fields(holder.javaClass).forEach { field ->
                val value = field.get(holder)
                if (value === obj) field.set(holder, null)
                else if (value is RealmList<*>) (value as MutableList<Any?>).removeAll { it === obj }
            }
        }
    }

    /** Sets the field of every stored object of the named class back to its empty value. */
    @Synchronized
    fun clearField(className: String, fieldName: String) {
        recordsOf(className).forEach { (clazz, list) ->
            val field = fields(clazz).firstOrNull { it.name == fieldName } ?: return@forEach
            list.forEach { field.set(it, emptyValue(field.type)) }
        }
    }

    @Synchronized
    fun checkUniqueValues(className: String, fieldName: String) {
        recordsOf(className).forEach { (clazz, list) ->
            val field = fields(clazz).firstOrNull { it.name == fieldName } ?: return@forEach
            val values = list.map { field.get(it) }
            require(values.size == values.toSet().size) {
                "Field \"$fieldName\" cannot be a primary key of '$className': its values are not unique."
            }
        }
    }

    @Synchronized
    fun recordsOfClass(className: String): List<RealmObject> = recordsOf(className).values.flatten()

    private fun recordsOf(className: String) = records.filterKeys { it.simpleName == className }

    private fun meet(clazz: Class<*>) {
        schema.getOrPut(clazz.simpleName) {
            fields(clazz).associateTo(LinkedHashMap()) { field ->
                val nullable = !field.type.isPrimitive && field.type != RealmList::class.java
                field.name to FieldInfo(field.type.simpleName, nullable, field.isAnnotationPresent(PrimaryKey::class.java))
            }
        }
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    private fun takeSnapshot(): Snapshot {
        val values = IdentityHashMap<RealmObject, List<Any?>>()
        val lists = IdentityHashMap<MutableList<Any?>, List<Any?>>()
        records.values.flatten().forEach { obj ->
            values[obj] = fields(obj.javaClass).map { field ->
                field.get(obj).also { if (it is RealmList<*>) lists[it as MutableList<Any?>] = it.toList() }
            }
        }
        val schemaCopy = schema.mapValues { (_, fields) -> fields.mapValues { it.value.copy() } }
        return Snapshot(version, records.mapValues { it.value.toList() }, values, lists, schemaCopy)
    }

    @Synchronized
    private fun restore(snapshot: Snapshot) {
        records.values.flatten().forEach { it.store = null }
        records.clear()
        snapshot.records.forEach { (clazz, list) -> records[clazz] = list.toMutableList() }
        snapshot.values.forEach { (obj, values) ->
            obj.store = this
            fields(obj.javaClass).zip(values).forEach { (field, value) -> field.set(obj, value) }
        }
        snapshot.lists.forEach { (list, items) ->
            list.clear()
            list.addAll(items)
        }
        version = snapshot.version
        schema.clear()
        snapshot.schema.forEach { (name, fields) -> schema[name] = LinkedHashMap(fields) }
    }

    companion object {
        private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

        /** The stored fields of a model class and its superclasses up to RealmObject. */
        fun fields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
            generateSequence(clazz) { it.superclass }
                .takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .toList().asReversed()
                .flatMap { type -> type.declaredFields.filter { isStored(it) } }
                .onEach { it.isAccessible = true }
        }

        fun primaryKeyField(clazz: Class<*>): Field? = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

        fun field(clazz: Class<*>, name: String): Field = fields(clazz).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'.")

        private fun isStored(field: Field) =
            !Modifier.isStatic(field.modifiers) && !Modifier.isTransient(field.modifiers) && !field.isSynthetic

        /** 0 or false for a primitive, an empty list for a RealmList, null otherwise. */
        private fun emptyValue(type: Class<*>): Any? = when {
            type.isPrimitive -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0)
            type == RealmList::class.java -> RealmList<Any?>()
            else -> null
        }

        private fun newInstance(clazz: Class<*>): RealmObject = try {
            clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as RealmObject
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("${clazz.name} needs a constructor without arguments to be stored.", e)
        }
    }
}
