/*
 * Reads and writes user profile documents in the Firestore profiles collection, and uploads
 * profile pictures to Firebase Storage. Every public method is asynchronous: it starts a Firestore
 * or Storage task and reports through the callbacks passed in, or, for the update methods, not at
 * all. Account and fetch methods find the document by profile id. The merch and memorabilia
 * methods find it by the signed-in user's uid from FirebaseAuth. Those methods read the whole
 * document, change a list or counter in memory, then write it back with separate update calls, and
 * stored keys must match the companion constants.
 */
package com.briverix.theglorioussons.data.remote

import android.net.Uri
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage

/**
 * Holds no state; each call gets the FirebaseFirestore, FirebaseAuth or FirebaseStorage singleton
 * itself.
 */
class FirebaseProfileManager {

    fun saveAccount(
        profile: ProfileModel,
        onSuccess: () -> Unit,
        onFailure: (Exception?) -> Unit
    ) {
        val db = FirebaseFirestore.getInstance()
        // A profile without an id skips this block and falls through to onFailure(null) below. The
        // return inside let stops that fallback from also running once a write has started.
        profile.id?.let { id ->
            val userRef = db.collection(PROFILE_COLLECTION).document(id)
            // SetOptions.merge() overwrites only the listed keys, so fields such as merch,
            // memorabilia, verified or beta already on the document are kept. The QR code falls
            // back to the id when blank, e.g. id "u1" with qrCode "" stores qrCode "u1".
            userRef.set(
                hashMapOf(
                    ADMIN to profile.isAdmin,
                    USERNAME to profile.username,
                    DOB to profile.dateOfBirth,
                    EMAIL to profile.email,
                    ID to id,
                    LOCATION to profile.location,
                    CITY to profile.city,
                    POSTAL_CODE to profile.postalCode,
                    COUNTRY to profile.country,
                    NAME to profile.name,
                    PHOTO to profile.photoPath,
                    QR_CODE to if (profile.qrCode.isNullOrEmpty()) id else profile.qrCode,
                    NEWSLETTER to profile.isNewsChecked,
                    NEXT_REWARD to profile.nextReward,
                    NR_OF_ALBUMS to profile.nrOfAlbums,
                    NR_OF_CONCERTS to profile.nrOfConcerts,
                    NR_OF_MERCH to profile.nrOfMerchs,
                    NR_OF_REWARDS to profile.nrOfRewards,
                    NR_OF_STAMPS to profile.nrOfStamps,
                    REWARDS to profile.rewardIds,
                    CONCERTS to profile.concertIds,
                    ALBUMS to profile.albumIds,
                    STAMPS to profile.stampIds
                ),
                SetOptions.merge()
            ).addOnSuccessListener {
                // The verification mail goes to the user FirebaseAuth has signed in now, not to
                // one looked up by profile.id. With no signed-in user the ?. calls skip the send
                // and neither callback runs.
                val user = FirebaseAuth.getInstance().currentUser
                user?.sendEmailVerification()?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        onSuccess()
                    } else {
                        // A failed verification send removes the document just written, and
                        // onFailure reports the send's exception whether or not the delete
                        // succeeds.
                        userRef.delete().addOnSuccessListener {
                            onFailure(task.exception)
                        }.addOnFailureListener {
                            onFailure(task.exception)
                        }
                    }
                }
            }.addOnFailureListener {
                onFailure(it)
            }
            return
        }
        onFailure(null)
    }

    fun updateUserAccount(
        profile: ProfileModel,
        onSuccess: () -> Unit,
        onFailure: (Exception?) -> Unit
    ) {
        val db = FirebaseFirestore.getInstance()
        // Writes fewer keys than saveAccount. With merge, the counters, rewards, stamps,
        // newsletter and nextReward values already stored are left as they are.
        profile.id?.let { id ->
            db.collection(PROFILE_COLLECTION).document(id).set(
                hashMapOf(
                    ADMIN to profile.isAdmin,
                    DOB to profile.dateOfBirth,
                    EMAIL to profile.email,
                    ID to id,
                    LOCATION to profile.location,
                    CITY to profile.city,
                    POSTAL_CODE to profile.postalCode,
                    COUNTRY to profile.country,
                    NAME to profile.name,
                    USERNAME to profile.username,
                    PHOTO to profile.photoPath,
                    CONCERTS to profile.concertIds,
                    ALBUMS to profile.albumIds,
                    QR_CODE to if (profile.qrCode.isNullOrEmpty()) id else profile.qrCode
                ),
                SetOptions.merge()
            ).addOnSuccessListener {
                onSuccess()
            }.addOnFailureListener {
                onFailure(it)
            }
            return
        }
        onFailure(null)
    }

    fun updateProfilePicture(
        filePath: Uri,
        storagePath: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception?) -> Unit
    ) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // Uploads the local file to storagePath under the bucket root. On success it hands back
        // that same path string, not a download URL.
        storageRef.child(storagePath).putFile(filePath).addOnSuccessListener {
            onSuccess.invoke(storagePath)
        }.addOnFailureListener {
            onFailure(it)
        }
    }

    fun fetchProfile(
        userId: String,
        onResult: (profile: ProfileModel?) -> Unit
    ) {

        val db = FirebaseFirestore.getInstance()
        val usersRef = db.collection(PROFILE_COLLECTION).document(userId)
        // A failed read, a null snapshot or a document that fails either field check all end in
        // onResult(null).
        usersRef.get().addOnSuccessListener { document ->
            if (document != null) {
                // Both field/type maps go to checkIfFieldsExist with true, and the model is built
                // only when both calls return true. Username, city, counters and lists are not
                // part of the check and are read with as? casts below.
                if (document.data?.checkIfFieldsExist(
                        mapOf(
                            NAME to String::class,
                            EMAIL to String::class,
                            QR_CODE to String::class,
                            ID to String::class,
                            PHOTO to String::class,
                            LOCATION to String::class,
                            DOB to String::class,
                            NEXT_REWARD to String::class
                        ),
                        true
                    ) == true &&
                    document.data?.checkIfFieldsExist(
                        mapOf(
                            NEWSLETTER to Boolean::class,
                            VERIFIED to Boolean::class
                        ),
                        true
                    ) == true
                ) {
                    // Firestore returns whole numbers as Long, so counters are cast to Long and
                    // default to 0L when missing. Absent lists become empty and absent flags
                    // false, e.g. a document with no noOfStamps field yields nrOfStamps 0.
                    onResult(
                        ProfileModel(
                            name = document[NAME] as String?,
                            username = document[USERNAME] as? String,
                            email = document[EMAIL] as String?,
                            qrCode = document[QR_CODE] as String?,
                            isNewsChecked = document[NEWSLETTER] as Boolean?,
                            id = document[ID] as String?,
                            photoPath = document[PHOTO] as String?,
                            location = document[LOCATION] as String?,
                            city = document[CITY] as? String,
                            postalCode = document[POSTAL_CODE] as? String,
                            country = document[COUNTRY] as? String,
                            dateOfBirth = document[DOB] as String?,
                            nextReward = document[NEXT_REWARD] as String?,
                            nrOfAlbums = document[NR_OF_ALBUMS] as? Long ?: 0L,
                            nrOfConcerts = document[NR_OF_CONCERTS] as? Long ?: 0L,
                            nrOfMerchs = document[NR_OF_MERCH] as? Long ?: 0L,
                            nrOfRewards = document[NR_OF_REWARDS] as? Long ?: 0L,
                            nrOfStamps = document[NR_OF_STAMPS] as? Long ?: 0L,
                            rewardIds = document[REWARDS] as? List<String> ?: listOf(),
                            concertIds = document[CONCERTS] as? List<String> ?: listOf(),
                            albumIds = document[ALBUMS] as? List<String> ?: listOf(),
                            stampIds = document[STAMPS] as? List<String> ?: listOf(),
                            merchIds = document[MERCH] as? List<HashMap<String, Any>> ?: listOf(),
                            verified = document[VERIFIED] as? Boolean ?: false,
                            isAdmin = document[ADMIN] as? Boolean ?: false,
                            isBeta = document[BETA] as? Boolean ?: false,
                            memorabilia = handleMemorabilia(document[MEMORABILIA])
                        )
                    )
                } else onResult(null)
            } else onResult(null)
        }.addOnFailureListener { onResult(null) }
    }

    /**
     * Turns the raw memorabilia field into models. A null value, or one that is not a list, gives
     * an empty list. Each map element gives one MemorabiliaModel, whose id, path, message and
     * ownerId are null when absent or not strings.
     */
    private fun handleMemorabilia(memorabiliaList: Any?): List<MemorabiliaModel> {
        return if (memorabiliaList == null) listOf()
        else {
            val memorabilia = arrayListOf<MemorabiliaModel>()
            (memorabiliaList as? List<HashMap<String, Any?>>)?.forEach { memorabiliaMap ->
                memorabilia.add(
                    MemorabiliaModel(
                        id = memorabiliaMap["id"] as? String,
                        path = memorabiliaMap["path"] as? String,
                        message = memorabiliaMap["message"] as? String,
                        ownerId = memorabiliaMap["ownerId"] as? String,
                    )
                )
            }
            memorabilia.toList()
        }
    }

    /**
     * Loads every document in the profiles collection, the caller's own included, and collects
     * each username. Documents without a string username are skipped by the continue in the elvis.
     * A failed read also gives an empty list, so callers cannot tell it from an empty collection.
     */
    fun fetchOthersUsername(onResult: (List<String>) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        val usersRef = db.collection(PROFILE_COLLECTION)
        usersRef.get()
            .addOnSuccessListener {
                val usernames = arrayListOf<String>()
                for (document in it.documents) {
                    usernames.add(document[USERNAME] as? String ?: continue)
                }
                onResult(usernames)
            }
            .addOnFailureListener {
                onResult(listOf())
            }
    }

    fun fetchUsernameAndProfilePicture(
        usersIdList: List<String>,
        onResult: (List<MemberModel>) -> Unit
    ) {
        val db = FirebaseFirestore.getInstance()
        // Matches documents whose stored id field is in usersIdList. Members come back in query
        // result order, not input order, and carry a null name, photo or id when that field is
        // missing.
        val users = db.collection(PROFILE_COLLECTION).whereIn(ID, usersIdList).get()
        users.run {
            addOnSuccessListener {
                it.documents.map { user ->
                    MemberModel(
                        name = user[USERNAME] as? String,
                        photoPath = user[PHOTO] as? String,
                        id = user[ID] as? String
                    )
                }.let { membersList ->
                    onResult.invoke(membersList)
                }

            }
            // Failures reach the caller only as an empty list.
            addOnFailureListener {
                onResult(listOf())
            }
        }
    }

    fun updateMerchCount(merchId: String) {
        val auth = FirebaseAuth.getInstance()
        // Without a signed-in user the method returns at once and nothing is written.
        val userId = auth.currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        val currentProfileRef = db.collection(PROFILE_COLLECTION).document(userId)
        currentProfileRef.get().addOnSuccessListener { document ->
            val nrOfMerch = document[NR_OF_MERCH] as? Long ?: 0L
            // The counter is read and written back as value plus one, e.g. noOfMerch 4 becomes 5.
            // The literal key here equals NR_OF_MERCH.
            currentProfileRef.update("noOfMerch", nrOfMerch + 1)
            val merchList: List<HashMap<String, Any>> = document[MERCH] as? List<HashMap<String, Any>> ?: listOf()
            // An existing entry is changed in place: handleMerchQr raises the count inside the
            // same map, so writing merchList back stores it. Example: merch [{id "a", count 2}]
            // with merchId "a" gives count 3, while merchId "b" appends {id "b", count 1} in the
            // else branch.
            if (merchList.containsMerchId(merchId)) {
                handleMerchQr(merchId, merchList)
                currentProfileRef.update("merch", merchList)
            } else {
                val newMerchList = merchList.toMutableList()
                newMerchList.add(
                    hashMapOf(
                        "id" to merchId,
                        MERCH_COUNT to 1L
                    )
                )
                currentProfileRef.update("merch", newMerchList.toList())
            }
        }
    }

    fun updateMemorabilia(memorabiliaModel: MemorabiliaModel) {
        val auth = FirebaseAuth.getInstance()
        val userId = auth.currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        val currentProfileRef = db.collection(PROFILE_COLLECTION).document(userId)
        // Appends the model to the stored list and writes the whole list back. When the field is
        // absent or not a list, a one-element list is written instead.
        currentProfileRef.get().addOnSuccessListener { document ->
            val memorabilia = document[MEMORABILIA] as? MutableList<MemorabiliaModel>
            if (memorabilia == null) {
                currentProfileRef.update("memorabilia", listOf(memorabiliaModel))
            } else {
                memorabilia.add(memorabiliaModel)
                currentProfileRef.update("memorabilia", memorabilia)
            }
        }
    }

    fun deleteMemorabilia(memorabiliaPath: String, onResult: () -> Unit) {
        val auth = FirebaseAuth.getInstance()
        val userId = auth.currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        val currentProfileRef = db.collection(PROFILE_COLLECTION).document(userId)
        currentProfileRef.get().addOnSuccessListener { document ->
            val memorabilia = document[MEMORABILIA] as? MutableList<HashMap<String, Any>>
            if (memorabilia != null) {
                for (record in memorabilia) {
                    // Stored paths carry a leading slash, so memorabiliaPath "x/y.jpg" matches a
                    // record whose path is "/x/y.jpg". Only the first match is removed. Returning
                    // right away stops the for loop from going on over a list it has just changed,
                    // which would throw. If nothing matches, or the field is absent, onResult is
                    // never called.
                    if (record["path"] as String == "/$memorabiliaPath") {
                        memorabilia.remove(record)
                        currentProfileRef.update("memorabilia", memorabilia)
                        onResult.invoke()
                        return@addOnSuccessListener
                    }
                }
            }
        }
    }

    /**
     * Scans entries in order and returns true at the first one whose id value equals merchId.
     */
    private fun List<HashMap<String, Any>>.containsMerchId(merchId: String): Boolean {
        for (entry in this) {
            if (entry["id"] == merchId) {
                return true
            }
        }
        return false
    }

    /**
     * Adds one to the count of the first entry whose id equals merchId. It writes into that map,
     * so the caller's list sees the new value.
     */
    private fun handleMerchQr(merchId: String, merchList: List<HashMap<String, Any>>) {

        for (entry in merchList) {
            val id = entry["id"] as String
            val count = entry[MERCH_COUNT] as Long
            if (id == merchId) {
                entry["count"] = count + 1
                break
            }
        }

    }

    companion object {
        /**
         * The only public constant, so other classes can name the same Firestore collection.
         */
        const val PROFILE_COLLECTION = "profiles"
        private const val ADMIN = "admin"
        private const val USERNAME = "username"
        private const val ID = "id"
        private const val NAME = "name"
        private const val EMAIL = "email"
        private const val LOCATION = "location"
        private const val CITY = "city"
        /**
         * The postal code is stored under the key zipcode, while the model property is postalCode.
         */
        private const val POSTAL_CODE = "zipcode"
        private const val COUNTRY = "country"
        private const val DOB = "dob"
        private const val PHOTO = "photo"
        private const val QR_CODE = "qrCode"
        private const val NEWSLETTER = "newsletter"
        private const val NEXT_REWARD = "nextReward"
        private const val NR_OF_ALBUMS = "noOfAlbums"
        private const val NR_OF_CONCERTS = "noOfConcerts"
        /**
         * The counter keys use a "no" prefix, e.g. noOfMerch, which updateMerchCount also writes
         * as a literal.
         */
        private const val NR_OF_MERCH = "noOfMerch"
        private const val NR_OF_REWARDS = "noOfRewards"
        private const val NR_OF_STAMPS = "noOfStamps"
        private const val REWARDS = "rewards"
        private const val CONCERTS = "concerts"
        private const val ALBUMS = "albums"
        private const val STAMPS = "stamps"
        private const val MERCH = "merch"
        private const val VERIFIED = "verified"
        private const val BETA = "beta"
        private const val MERCH_COUNT = "count"
        private const val MEMORABILIA = "memorabilia"
    }


}
