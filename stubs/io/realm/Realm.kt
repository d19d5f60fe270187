// Stand-in for Realm (io.realm:realm-android-library): the served Realm package carries
// Android-device native code only. An in-process object store per configuration name (RealmStore),
// kept for the life of the process: queries, writes by primary key, deletes, transactions and the
// schema version with its migration.
//
// Fresh store per test: Realm.init(context) with an Application other than the last one empties
// every store, so each Robolectric test (a new Application each time) starts with empty stores.
//
// executeTransactionAsync posts its transaction to the main looper (instead of a background
// thread) and calls onSuccess/onError there right after it, so one idle of the main looper runs
// both in order.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.IdentityHashMap

class Realm private constructor(private val configuration: RealmConfiguration, private val store: RealmStore) {
    private val thread = Thread.currentThread()
    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkIfValid()
        return RealmQuery(this, store, clazz)
    }

    fun beginTransaction() {
        checkIfValid()
        store.begin()
    }

    fun commitTransaction() {
        checkIfValid()
        store.commit()
    }

    /** Runs the transaction in a write; anything it throws rolls the write back and is rethrown. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            store.cancelIfOpen()
            throw e
        }
        commitTransaction()
    }

    /**
     * Runs the transaction later on the main looper with its own Realm instance, then calls onSuccess,
     * or onError with what it threw (rolled back). Without onError a failure is rethrown there.
     */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess?, onError: Transaction.OnError? = null) {
        checkIfValid()
        Handler(Looper.getMainLooper()).post {
            val failure = try {
                val background = Realm(configuration, store)
                try {
                    background.executeTransaction(transaction)
                } finally {
                    background.close()
                }
                null
            } catch (e: Throwable) {
                e
            }
            when {
                failure == null -> onSuccess?.onSuccess()
                onError != null -> onError.onError(failure)
                else -> throw failure
            }
        }
    }

    /** Writes a copy of the object (and of the objects it holds); the object itself stays unmanaged. */
    fun insertOrUpdate(obj: RealmObject) {
        checkWrite()
        store.copyIn(obj, IdentityHashMap())
    }

    fun insertOrUpdate(objects: Collection<RealmObject>) {
        checkWrite()
        val copies = IdentityHashMap<RealmObject, RealmObject>()
        objects.forEach { store.copyIn(it, copies) }
    }

    /** Writes a copy of the object, updating the record with its primary key, and returns the managed copy. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        checkWrite()
        return copyWithKey(obj, IdentityHashMap())
    }

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> {
        checkWrite()
        val copies = IdentityHashMap<RealmObject, RealmObject>()
        return objects.map { copyWithKey(it, copies) }
    }

    val isInTransaction: Boolean
        get() = store.isWriting()

    /** Rolls the write back to where beginTransaction took it. */
    fun cancelTransaction() {
        checkIfValid()
        check(isInTransaction) { "Can't cancel a non-existing write transaction" }
        store.cancelIfOpen()
    }

    fun close() {
        checkThread()
        closed = true
    }

    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmObject> copyWithKey(obj: E, copies: IdentityHashMap<RealmObject, RealmObject>): E {
        requireNotNull(RealmStore.primaryKeyField(obj.javaClass)) {
            "A RealmObject with no @PrimaryKey cannot be updated: ${obj.javaClass}"
        }
        return store.copyIn(obj, copies) as E
    }

    private fun checkWrite() {
        checkIfValid()
        store.checkWritable()
    }

    private fun checkThread() {
        check(Thread.currentThread() === thread) {
            "Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created."
        }
    }

    internal fun checkIfValid() {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
        checkThread()
    }

    companion object {
        private val stores = HashMap<String, RealmStore>()
        private var application: Context? = null
        private var defaultConfiguration: RealmConfiguration? = null

        /** Starts Realm for this application; a different Application than last time empties every store. */
        @JvmStatic
        fun init(context: Context) {
            val app = context.applicationContext ?: context
            synchronized(stores) {
                if (app !== application) {
                    stores.clear()
                    application = app
                    defaultConfiguration = RealmConfiguration.Builder().build()
                }
            }
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            synchronized(stores) { defaultConfiguration = configuration }
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = synchronized(stores) { defaultConfiguration }
                ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
            return Realm(configuration, open(configuration))
        }

        internal fun checkInitialized() {
            synchronized(stores) {
                checkNotNull(application) { "Call `Realm.init(Context)` before creating a RealmConfiguration" }
            }
        }

        /**
         * The configuration's store: created at the configured schema version when there is none;
         * migrated from its stored version when that is older (the migration runs in a write that is
         * rolled back if it throws); refused when the stored version is newer.
         */
        private fun open(configuration: RealmConfiguration): RealmStore = synchronized(stores) {
            val store = stores.getOrPut(configuration.name) { RealmStore(configuration.schemaVersion) }
            val target = configuration.schemaVersion
            require(store.version <= target) {
                "Provided schema version $target is less than last set version ${store.version}."
            }
            if (store.version < target) {
                val migration = checkNotNull(configuration.migration) {
                    "Migration is required from schema version ${store.version} to $target, but no migration was given."
                }
                store.begin()
                try {
                    migration.migrate(DynamicRealm(store), store.version, target)
                    store.version = target
                } catch (e: Throwable) {
                    store.cancelIfOpen()
                    throw e
                }
                store.commit()
            }
            store
        }
    }
}
