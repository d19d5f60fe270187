// Stand-in for Realm's model annotations (io.realm:realm-android-library): the served Realm package
// carries Android-device native code only. Read by the in-process store (io.realm.RealmStore)
// through reflection at run time.
package io.realm.annotations

/** Marks the field that keys a model class's records: writes with an equal value update that record. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** Marks a model class. The store treats every RealmObject subclass as a model with or without it. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmClass
