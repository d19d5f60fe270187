/*
 * Keeps a user's profile in step between Firebase (Auth, Storage and the profile and QR-code
 * managers) and a local Realm copy, and converts between ProfileModel and the Realm classes. In
 * each write here, Firebase is called first and Realm is updated only from its success callback.
 * Sign-up and QR changes first ask FirebaseQRCodesManager about the code and continue only on an
 * OK answer; marking the code used is the last step before reporting. Reads of the own profile
 * prefer the Realm copy and fall back to a remote fetch, while syncProfileData refreshes that copy
 * and signals through a LiveData. Most methods use the caller's Realm instance;
 * patchProfileAccount opens and closes its own.
 */
package com.briverix.theglorioussons.data

import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.local.model.MemorabiliaRealm
import com.briverix.theglorioussons.data.local.model.MerchMapRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.local.service.ProfileRealmService
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.data.remote.FirebaseProfileManager
import com.briverix.theglorioussons.data.remote.FirebaseQRCodesManager
import com.briverix.theglorioussons.data.remote.response.CreateAccountResponse
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FirebaseStorage
import io.realm.Realm
import org.json.JSONObject
import java.util.Locale

class ProfileRepository(
    private val firebaseProfileManager: FirebaseProfileManager,
    private val firebaseQRCodesManager: FirebaseQRCodesManager,
    private val profileRealmService: ProfileRealmService
) {
    /**
     * Set only by syncProfileData, and only ever to true; callers observe it through
     * isProfileSynchronizedLiveData() as a read-only LiveData.
     */
    private val isProfileSynchronizedLiveData = MutableLiveData<Boolean>()

    fun saveUserAccount(
        realm: Realm,
        profile: ProfileModel,
        password: String,
        onResult: (response: CreateAccountResponse) -> Unit
    ) {
        // With a null qrCode nothing is requested and onResult is never called.
        profile.qrCode?.let {
            // The same profile object is passed as both profile and newProfile, so the uid set
            // after account creation lands on the caller's model.
            firebaseQRCodesManager.getQRCode(it, saveUserAccountQRCallback(it, profile, this, onResult, password, profile, realm))
        }
    }

    fun saveUserAccount(
        realm: Realm,
        user: FirebaseUser,
        onResult: (response: CreateAccountResponse) -> Unit
    ) {
        // Looks up the remote profile under the signed-in user's uid to decide between creating
        // one and writing the existing one back.
        firebaseProfileManager.fetchProfile(user.uid) {
            if (it == null) {
                // No remote profile yet: create one from the signed-in user
                val newProfile = ProfileModel(
                    user.displayName, generateUsername(user.displayName), user.email, "", null,
                    user.uid, null, null, null, null
                )
                firebaseProfileManager.updateUserAccount(
                    newProfile,
                    saveUserAccountSuccess(newProfile, realm, onResult),
                    saveNewProfileFailure(onResult)
                )
                // Returning here keeps the null case from reaching the write-back below, which
                // lets Kotlin treat it as non-null from here on.
                return@fetchProfile
            }
            firebaseProfileManager.updateUserAccount(
                it,
                {
                    // it is the fetched remote profile, cached only after the write-back succeeds.
                    profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(it))
                    onResult(CreateAccountResponse(CreateAccountState.OK, null))
                },
                writeBackProfileFailure(onResult)
            )
        }
    }

    fun updateUserQR(realm: Realm, profile: ProfileModel, qrCode: String, onResult: (response: CreateAccountResponse) -> Unit) {
        // The decision happens in updateUserQRCallback once the code lookup answers.
        firebaseQRCodesManager.getQRCode(qrCode, updateUserQRCallback(this, onResult, qrCode, profile, realm))
    }

    /**
     * The profile screen's QR code change: json's "qrCode" goes to the signed-in user's remote
     * profile through updateUserQR, on a Realm instance closed once onResult is called.
     */
    fun patchProfileAccount(json: JSONObject, onResult: (response: CreateAccountResponse) -> Unit) = getProfile { profile ->
        val realm = Realm.getDefaultInstance()
        // The realm opened above is closed before onResult, so onResult must not use it. If
        // getProfile never answers, this block never runs and no Realm is opened.
        updateUserQR(realm, profile, json.optString(QR_CODE)) { realm.close(); onResult(it) }
    }

    /**
     * Remote first, then the Realm copy; onSuccess runs only after both. On failure only a log
     * line is written.
     */
    fun updateUserAccount(realm: Realm, profile: ProfileModel, onSuccess: () -> Unit) {
        firebaseProfileManager.updateUserAccount(
            profile,
            {
                profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(profile))
                onSuccess()
            },
            updateUserAccountFailure
        )
    }

    fun updateProfilePicture(
        realm: Realm,
        profile: ProfileModel,
        filePath: Uri,
        storagePath: String,
        onSuccess: () -> Unit,
        onFailure: (Exception?) -> Unit
    ) {
        // Mutates the caller's profile before saving, so the caller sees the new photoPath and
        // photoUrl even if the later account update fails. A failed upload goes to onFailure.
        firebaseProfileManager.updateProfilePicture(filePath, storagePath, { parsedUrl ->
            profile.photoPath = storagePath
            profile.photoUrl = parsedUrl
            // onSuccess fires only after both the upload and the account update succeed. A failed
            // account update is only logged, so neither onSuccess nor onFailure is called.
            updateUserAccount(realm, profile, onSuccess)
        }, onFailure)
    }

    fun getProfile(realm: Realm, isPublicProfile: Boolean, onResult: (model: ProfileModel?) -> Unit) {
        if (isPublicProfile) {
            // A public profile is read from Realm only. If no public copy is cached, onResult is
            // never called.
            val realmProfile = profileRealmService.getProfile(realm, true)
            realmProfile?.let {
                onResult(profileRealmToUiModel(realmProfile))
            }
        } else {
            val realmProfile = profileRealmService.getProfile(realm, false)
            realmProfile?.let {
                onResult(profileRealmToUiModel(realmProfile))
            } ?: run {
                // No cached private copy: fall back to the remote profile of the signed-in user.
                // The fetched model, which may be null, is passed on as is and not written to
                // Realm here.
                val uid = FirebaseAuth.getInstance().currentUser?.uid
                uid?.let {
                    firebaseProfileManager.fetchProfile(it) { model ->
                        onResult(model)
                    }
                } ?: run {
                    // No signed-in user, so there is nothing to fetch.
                    onResult(null)
                }
            }
        }
    }

    /**
     * Calls onResult only when a user is signed in and a remote profile exists; otherwise it stays
     * silent.
     */
    fun getProfile(onResult: (model: ProfileModel) -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        uid?.let {
            firebaseProfileManager.fetchProfile(uid) { model ->
                if (model != null) {
                    onResult(model)
                }
            }
        }
    }

    /**
     * A null id or a missing remote profile means onResult is not called.
     */
    fun fetchProfileById(id: String?, onResult: (model: ProfileModel) -> Unit) {
        if (id != null) {
            firebaseProfileManager.fetchProfile(id) { model ->
                if (model != null) {
                    onResult(model)
                }
            }
        }
    }

    fun deleteProfile(realm: Realm, isPublicProfile: Boolean): Boolean {
        return profileRealmService.deleteProfile(realm, isPublicProfile)
    }

    /**
     * A null remote profile changes nothing. Otherwise the profile is cached and true is posted;
     * postValue allows the Firebase callback to run on any thread.
     */
    fun syncProfileData(realm: Realm, userId: String) {
        firebaseProfileManager.fetchProfile(userId) { remoteProfile ->
            remoteProfile?.let {
                if (isNotNullNorEmpty(it.photoPath)) {
                    val storageReference = FirebaseStorage.getInstance().reference
                    // isNotNullNorEmpty does not smart-cast, so the !! is needed; the check above
                    // guarantees a value.
                    val httpsReference = storageReference.child(it.photoPath!!)
                    // The Realm write and the LiveData post happen only once the download URL is
                    // obtained, so the cached photoUrl is the resolved one.
                    httpsReference.downloadUrl.addOnSuccessListener { uri ->
                        it.photoUrl = uri.toString()
                        profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(it))
                        isProfileSynchronizedLiveData.postValue(true)
                    }
                } else {
                    profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(it))
                    isProfileSynchronizedLiveData.postValue(true)
                }
            }
        }
    }

    fun getUsernameAndProfilePicture(usersIdList: List<String>, onResult: (List<MemberModel>) -> Unit) {
        // The callback forwards the member list unchanged.
        firebaseProfileManager.fetchUsernameAndProfilePicture(usersIdList, usernameAndProfilePictureCallback(onResult))
    }

    fun getUsernames(onResult: (List<String>?) -> Unit) {
        firebaseProfileManager.fetchOthersUsername(usernamesCallback(onResult))
    }

    /**
     * Reads memorabilia from the remote profile, not from Realm; a missing profile means no
     * callback.
     */
    fun fetchMemorabilia(profileId: String, onResult: (List<MemorabiliaModel>) -> Unit) {
        firebaseProfileManager.fetchProfile(profileId) { remoteProfile ->
            remoteProfile?.let {
                onResult(it.memorabilia)
            }
        }
    }

    /**
     * Goes straight to Firebase; the Realm copy's memorabilia is not updated here.
     */
    fun updateMemorabilia(memorabilia: MemorabiliaModel) {
        firebaseProfileManager.updateMemorabilia(memorabilia)
    }

    fun deleteMemorabilia(memorabiliaPath: String, onSuccess: () -> Unit) {
        // onSuccess is handed to FirebaseProfileManager unchanged; the local copy is not touched.
        firebaseProfileManager.deleteMemorabilia(memorabiliaPath, onSuccess)
    }

    // Lower-cased display name with spaces turned into dots, plus a random suffix
    private fun generateUsername(displayName: String?): String {
        // Example: "John Smith" becomes "john.smith" plus randomStringGenerator(".", 4); a null or
        // empty name gives "user." plus random characters.
        return if (displayName.isNullOrEmpty()) {
            randomStringGenerator("user.", 6)
        } else {
            // Lowercasing uses the device's default locale, so the result can differ between
            // locales.
            displayName.toLowerCase(Locale.getDefault()).replace(" ", ".") + randomStringGenerator(".", 4)
        }
    }

    /**
     * Appends random characters from a 36-character set to prefix.
     */
    private fun randomStringGenerator(prefix: String, length: Int): String {
        val alphabet: CharArray = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray()
        var value = prefix
        // The range 1 until length runs length - 1 times, so ("user.", 6) adds five characters and
        // (".", 4) adds three.
        for (i in 1 until length) {
            val random = alphabet.random()
            value += alphabet[alphabet.indexOf(random)]
        }
        return value
    }

    fun updateMerchCount(merchId: String) {
        // Delegates directly to FirebaseProfileManager; the local counts are not changed.
        firebaseProfileManager.updateMerchCount(merchId)
    }

    fun isProfileSynchronizedLiveData(): LiveData<Boolean> {
        return isProfileSynchronizedLiveData
    }

    /**
     * getQRCode's answer for a sign-up: an unused code creates the Auth account for profile's
     * e-mail, saves newProfile under the new uid (FirebaseProfileManager.saveAccount also sends the
     * verification e-mail), caches it, marks the code used and reports OK. The caller passes the
     * same model as profile and newProfile. A used or unknown code is reported as it came; a failed
     * account creation or save as CREATE_ACCOUNT_FAILURE with the error's message.
     */
    private fun saveUserAccountQRCallback(
        qrCode: String,
        profile: ProfileModel,
        repository: ProfileRepository,
        onResult: (response: CreateAccountResponse) -> Unit,
        password: String,
        newProfile: ProfileModel,
        realm: Realm
    ): (CreateAccountResponse) -> Unit = { qrResponse ->
        if (qrResponse.createAccountState != CreateAccountState.OK) {
            onResult(qrResponse)
        } else {
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(profile.email ?: "", password)
                .addOnSuccessListener { authResult ->
                    newProfile.id = authResult.user?.uid
                    repository.firebaseProfileManager.saveAccount(
                        newProfile,
                        {
                            repository.profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(newProfile))
                            // Runs only after the remote save succeeded, so a code is not consumed
                            // by a sign-up whose profile failed to save.
                            repository.firebaseQRCodesManager.markQRCodeUsed(qrCode, newProfile.id)
                            onResult(qrResponse)
                        },
                        { onResult(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it?.message)) }
                    )
                }
                .addOnFailureListener { onResult(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it.message)) }
        }
    }

    // A new remote profile made from a signed-in user is cached locally, then OK is reported.
    private fun saveUserAccountSuccess(
        newProfile: ProfileModel,
        realm: Realm,
        onResult: (response: CreateAccountResponse) -> Unit
    ): () -> Unit = {
        profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(newProfile))
        onResult(CreateAccountResponse(CreateAccountState.OK, null))
    }

    // Saving a new profile for a signed-in user failed.
    private fun saveNewProfileFailure(onResult: (response: CreateAccountResponse) -> Unit): (Exception?) -> Unit = {
        Log.e(ProfileRepository::class.java.simpleName, "saveUserAccount(): new profile not saved: ${it?.message}")
        onResult(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it?.message))
    }

    // Writing back an existing profile for a signed-in user failed.
    private fun writeBackProfileFailure(onResult: (response: CreateAccountResponse) -> Unit): (Exception?) -> Unit = {
        Log.e(ProfileRepository::class.java.simpleName, "saveUserAccount(): profile not written back: ${it?.message}")
        onResult(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it?.message))
    }

    /**
     * getQRCode's answer for a QR code change: an unused code is set on the profile, which is
     * updated remotely and then locally (updateUserAccount), the code is marked used and OK is
     * reported. A used or unknown code is reported as it came.
     */
    private fun updateUserQRCallback(
        repository: ProfileRepository,
        onResult: (response: CreateAccountResponse) -> Unit,
        qrCode: String,
        profile: ProfileModel,
        realm: Realm
    ): (CreateAccountResponse) -> Unit = { qrResponse ->
        if (qrResponse.createAccountState != CreateAccountState.OK) {
            onResult(qrResponse)
        } else {
            // The caller's profile is changed before the remote update; if that update fails it
            // keeps the new code, the code is not marked used and onResult is not called.
            profile.qrCode = qrCode
            repository.updateUserAccount(realm, profile) {
                repository.firebaseQRCodesManager.markQRCodeUsed(qrCode, profile.id)
                onResult(qrResponse)
            }
        }
    }

    // The remote update failed, so the local copy is left unchanged and onSuccess is not called.
    private val updateUserAccountFailure: (Exception?) -> Unit = {
        Log.e(ProfileRepository::class.java.simpleName, "updateUserAccount(): ${it?.message}")
    }

    /**
     * Forwards the list unchanged.
     */
    private fun usernameAndProfilePictureCallback(onResult: (List<MemberModel>) -> Unit): (List<MemberModel>) -> Unit =
        { members -> onResult(members) }

    // A failed lookup arrives as an empty list.
    private fun usernamesCallback(onResult: (List<String>?) -> Unit): (List<String>) -> Unit =
        { usernames -> onResult(usernames) }

    /**
     * Arguments are positional and follow ProfileRealm's order, which differs from ProfileModel's;
     * a reordered field would silently land in the wrong column. Merch maps and memorabilia are
     * converted item by item.
     */
    private fun profileModelToRealmModel(profile: ProfileModel): ProfileRealm {
        return ProfileRealm(
            profile.id,
            profile.email,
            profile.qrCode,
            profile.isNewsChecked,
            profile.photoPath,
            profile.photoUrl,
            profile.name,
            profile.username,
            profile.location,
            profile.city,
            profile.postalCode,
            profile.country,
            profile.dateOfBirth,
            profile.nextReward,
            profile.nrOfAlbums,
            profile.nrOfConcerts,
            profile.nrOfMerchs,
            profile.nrOfRewards,
            profile.nrOfStamps,
            profile.rewardIds,
            profile.concertIds,
            profile.albumIds,
            profile.stampIds,
            profile.merchIds.map { merchHashMapToRealmMap(it) }.toMutableList(),
            profile.memorabilia.map { memorabiliaModelToMemorabiliaRealm(it) }.toMutableList(),
            profile.verified,
            profile.isAdmin,
            profile.isPublicProfile
        )
    }

    /**
     * Each Realm list is copied into a new MutableList, so the returned model's lists are separate
     * from the ProfileRealm's.
     */
    private fun profileRealmToUiModel(profile: ProfileRealm): ProfileModel {
        return ProfileModel(
            profile.name,
            profile.username,
            profile.email,
            profile.qrCode,
            profile.isNewsChecked,
            profile.id,
            profile.photoPath,
            profile.location,
            profile.city,
            profile.postalCode,
            profile.country,
            profile.dateOfBirth,
            profile.nextReward,
            profile.nrOfAlbums,
            profile.nrOfConcerts,
            profile.nrOfMerchs,
            profile.nrOfRewards,
            profile.nrOfStamps,
            mutableListOf<String>().apply { addAll(profile.rewardIds) },
            mutableListOf<String>().apply { addAll(profile.concertIds) },
            mutableListOf<String>().apply { addAll(profile.albumIds) },
            mutableListOf<String>().apply { addAll(profile.stampIds) },
            mutableListOf<HashMap<String, Any>>().apply { addAll(profile.merchIds.map { merchRealmMapToHashMap(it) }) },
            profile.verified,
            profile.isAdmin,
            profile.isPublicProfile,
            profile.photoUrl,
            memorabilia = mutableListOf<MemorabiliaModel>().apply { addAll(profile.memorabilia.map { memorabiliaRealmToMemorabiliaModel(it) }) },
        )
    }

    /**
     * Produces the same "id" and "count" keys that merchHashMapToRealmMap reads, so a map survives
     * a round trip, e.g. id "m1" with count 2L.
     */
    private fun merchRealmMapToHashMap(merch: MerchMapRealm): HashMap<String, Any> {
        return hashMapOf<String, Any>(
            "count" to merch.count,
            "id" to merch.id as String
        )
    }

    /**
     * Both keys must be present with a String id and a Long count; an Int count or a missing key
     * makes the cast throw.
     */
    private fun merchHashMapToRealmMap(merch: HashMap<String, Any>): MerchMapRealm {
        return MerchMapRealm(
            merch["id"] as String,
            merch["count"] as Long
        )
    }

    /**
     * Fields go across positionally into MemorabiliaRealm's constructor.
     */
    private fun memorabiliaModelToMemorabiliaRealm(memorabilia: MemorabiliaModel): MemorabiliaRealm {
        return MemorabiliaRealm(
            memorabilia.id,
            memorabilia.path,
            memorabilia.message,
            memorabilia.ownerId
        )
    }

    /**
     * The Realm form's fields are passed positionally to MemorabiliaModel's constructor.
     */
    private fun memorabiliaRealmToMemorabiliaModel(memorabilia: MemorabiliaRealm): MemorabiliaModel {
        return MemorabiliaModel(
            memorabilia.id,
            memorabilia.path,
            memorabilia.description,
            memorabilia.ownerId
        )
    }

    companion object {
        /**
         * The JSON key patchProfileAccount reads the new QR code from.
         */
        private const val QR_CODE = "qrCode"
    }
}
