// Stand-in for Realm's migration API (DynamicRealm, RealmMigration, RealmSchema, RealmObjectSchema,
// FieldAttribute, DynamicRealmObject; io.realm:realm-android-library, whose served package carries
// Android-device native code only). The schema calls edit the schema that the in-process store
// records (so hasField answers from what is recorded), and adding or removing a field sets it back
// to its empty value (null, 0, false, empty list) in the stored objects of that class.
package io.realm

/** Upgrades a store recorded at oldVersion to newVersion; runs inside a write transaction. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor(store: RealmStore) {
    val schema = RealmSchema(store)
}

enum class FieldAttribute {
    PRIMARY_KEY
}

/** The store's classes, by the model classes' simple names. */
class RealmSchema internal constructor(private val store: RealmStore) {
    fun get(className: String): RealmObjectSchema? =
        if (store.schema.containsKey(className)) RealmObjectSchema(store, className) else null

    fun create(className: String): RealmObjectSchema {
        require(!store.schema.containsKey(className)) { "Class already exists: $className" }
        store.schema[className] = LinkedHashMap()
        return RealmObjectSchema(store, className)
    }
}

class RealmObjectSchema internal constructor(private val store: RealmStore, private val className: String) {
    private val fields: LinkedHashMap<String, FieldInfo>
        get() = checkNotNull(store.schema[className]) { "Class '$className' has been removed from the schema." }

    /** Primitive types (long, boolean, ...) are required; others are nullable. */
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema {
        checkNewField(fieldName)
        val primaryKey = FieldAttribute.PRIMARY_KEY in attributes
        if (primaryKey) {
            check(fields.values.none { it.primaryKey }) { "A primary key is already defined for '$className'." }
        }
        fields[fieldName] = FieldInfo(fieldType.simpleName, !fieldType.isPrimitive, primaryKey)
        store.clearField(className, fieldName)
        if (primaryKey) store.checkUniqueValues(className, fieldName)
        return this
    }

    fun setNullable(fieldName: String, nullable: Boolean): RealmObjectSchema {
        fieldInfo(fieldName).nullable = nullable
        return this
    }

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema?): RealmObjectSchema {
        requireNotNull(objectSchema) { "The list field '$fieldName' needs the schema of its element class." }
        return addListField(fieldName, "RealmList<${objectSchema.className}>")
    }

    fun addRealmListField(fieldName: String, primitiveType: Class<*>): RealmObjectSchema =
        addListField(fieldName, "RealmList<${primitiveType.simpleName}>")

    fun removeField(fieldName: String): RealmObjectSchema {
        fieldInfo(fieldName)
        fields.remove(fieldName)
        store.clearField(className, fieldName)
        return this
    }

    fun hasField(fieldName: String): Boolean = fields.containsKey(fieldName)

    fun removePrimaryKey(): RealmObjectSchema {
        val key = checkNotNull(fields.values.firstOrNull { it.primaryKey }) { "$className doesn't have a primary key." }
        key.primaryKey = false
        return this
    }

    fun addPrimaryKey(fieldName: String): RealmObjectSchema {
        check(fields.values.none { it.primaryKey }) { "A primary key is already defined for '$className'." }
        fieldInfo(fieldName).primaryKey = true
        store.checkUniqueValues(className, fieldName)
        return this
    }

    /** Calls the function with each stored object of the class. */
    fun transform(function: Function): RealmObjectSchema {
        store.recordsOfClass(className).forEach { function.apply(DynamicRealmObject(it)) }
        return this
    }

    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    private fun addListField(fieldName: String, type: String): RealmObjectSchema {
        checkNewField(fieldName)
        fields[fieldName] = FieldInfo(type, false, false)
        store.clearField(className, fieldName)
        return this
    }

    private fun checkNewField(fieldName: String) {
        require(fieldName.isNotEmpty()) { "Field name can not be empty" }
        require(!fields.containsKey(fieldName)) { "Field already exists in '$className': $fieldName" }
    }

    private fun fieldInfo(fieldName: String): FieldInfo = fields[fieldName]
        ?: throw IllegalArgumentException("Field name doesn't exist on object '$className': $fieldName")
}

/** A stored object read and written by field name, as a migration sees it. */
class DynamicRealmObject internal constructor(private val obj: RealmObject) {
    fun getString(fieldName: String): String? = RealmStore.field(obj.javaClass, fieldName).get(obj) as String?

    fun setString(fieldName: String, value: String?) = RealmStore.field(obj.javaClass, fieldName).set(obj, value)
}
