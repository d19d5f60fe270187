// Stand-in for Realm's RealmObject and RealmList (io.realm:realm-android-library): the served Realm
// package carries Android-device native code only. A managed object is the very instance that the
// in-process store (RealmStore) holds, so changes made to it persist.
package io.realm

/**
 * Base of the model classes. Model classes need a no-argument constructor (a Kotlin primary
 * constructor whose parameters all have defaults gives one), as Realm's do: the store creates its
 * managed copies through it.
 */
abstract class RealmObject {
    /** The store that manages this instance; null for an unmanaged (or deleted) object. */
    @Transient
    internal var store: RealmStore? = null

    /** Removes this managed object from its store (and from every list and link that points at it). */
    fun deleteFromRealm() {
        val owner = store ?: throw IllegalArgumentException("Object not managed by Realm, so it cannot be removed.")
        owner.checkWritable()
        owner.remove(this)
    }
}

/** A model's list field. Unmanaged it is a plain list; stored, its RealmObject elements are managed copies. */
class RealmList<E> : ArrayList<E>()
