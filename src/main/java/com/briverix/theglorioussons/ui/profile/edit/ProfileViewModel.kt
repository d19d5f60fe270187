/*
 * Backs the profile edit screen. It loads the stored profile, tracks which edited fields differ
 * from it, validates and saves edits, updates the QR code and logs out, publishing each result
 * through LiveData. getProfile must run first, because the profile it caches is what the change
 * checks compare against and what a confirm writes into. Until then, change checks return null and
 * a confirm writes nothing. A confirm checks name, then email, then username, then saves through
 * either updateProfilePicture or updateUserAccount, and on success refreshes chat channel data.
 * Clearing the model closes the realm and clears the image loader.
 */
package com.briverix.theglorioussons.ui.profile.edit

import android.graphics.Bitmap
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.GenericError
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.ProfileDataField
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.CreateAccountResponse
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.ImageLoaderUtil
import com.briverix.theglorioussons.util.LogoutUtils
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class ProfileViewModel(
        private val profileRepository: ProfileRepository, private val imageLoaderUtil: ImageLoaderUtil,
        private val blackBoxChatClient: BlackBoxChatClient, private val gsonUtils: GsonUtils, private val logoutUtils: LogoutUtils
) : BaseViewModel() {

    private val _profileLiveData = MutableLiveData<ProfileModel>()
    /**
     * Carries loading first, then either a failure holding a ProfileInvalidDataField or
     * GenericError, or success(true).
     */
    private val _profileUpdatedLiveData = MutableLiveData<SingleEvent<Outcome<Boolean>>>()
    private val _qrCodeLiveData = MutableLiveData<CreateAccountResponse>()
    private val _profileFieldsChangedLiveData = MutableLiveData<Boolean>()
    private val _logoutLiveData = MutableLiveData<Boolean>()

    val profileLiveData: LiveData<ProfileModel> = _profileLiveData
    val profileUpdatedLiveData: LiveData<SingleEvent<Outcome<Boolean>>> = _profileUpdatedLiveData
    val qrCodeLiveData: LiveData<CreateAccountResponse> = _qrCodeLiveData
    val profileFieldsChangedLiveData: LiveData<Boolean> = _profileFieldsChangedLiveData
    val logoutLiveData: LiveData<Boolean> = _logoutLiveData
    /**
     * This is read through on every access, so it returns whatever LiveData the image loader
     * exposes at that moment.
     */
    val pictureLiveData: LiveData<Bitmap>
        get() = imageLoaderUtil.getBitmapLiveData()
    @get:JvmName("getIsProfileSynchronizedLiveData")
    val isProfileSynchronizedLiveData: LiveData<Boolean>
        get() = profileRepository.isProfileSynchronizedLiveData()

    /**
     * getProfile fills this cache, the change checks and confirm read it, and confirm and
     * updateQRCode change it in place.
     */
    private var profile: ProfileModel? = null

    /**
     * Holds one flag per ProfileDataField, indexed by ordinal. The exhaustive when below covers
     * exactly ten entries, which matches this size.
     */
    private val isFieldChangedList = MutableList(PROFILE_FIELDS_COUNT) { false }

    override fun onCleared() {
        super.onCleared()
        getRealm().close()
        imageLoaderUtil.clear()
    }

    fun getProfile() {
        // false is passed through to the repository. A null result leaves both the cache and the
        // LiveData untouched.
        profileRepository.getProfile(getRealm(), false) {
            it?.let { profile ->
                this.profile = profile
                // postValue lets this callback run on any thread.
                _profileLiveData.postValue(it)
            }
        }
    }

    fun loadPictureFromStorage(uri: Uri) {
        imageLoaderUtil.loadPicture(uri)
        // For PHOTO an empty string counts as changed, so picking any picture marks the form as
        // changed, but only once a profile is cached.
        checkIfProfileFieldChanged("", ProfileDataField.PHOTO)
    }

    /**
     * A null list fails. A name found in the list maps to VALID_USERNAME_FOR_EDIT and an absent
     * one to VALID_USERNAME. For example, with the list ann, bo, the name bo gives
     * VALID_USERNAME_FOR_EDIT.
     */
    private fun isUsernameValid(username: String, onResult: (ProfileInvalidDataField) -> Unit) {
        profileRepository.getUsernames { usernames: List<String>? ->
            onResult.invoke(
                    when {
                        usernames == null -> ProfileInvalidDataField.INVALID_NON_EXIST_USERNAME_OR_DB_ERROR
                        usernames.contains(username) -> ProfileInvalidDataField.VALID_USERNAME_FOR_EDIT
                        else -> ProfileInvalidDataField.VALID_USERNAME
                    }
            )
        }
    }


    private fun isValidEmail(email: String): Boolean {
        return email.isNotEmpty() && email.isNotBlank() &&
                !email.contains("+") && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun isNameValid(name: String): Boolean {
        // Only empty or whitespace-only names fail, so a single character passes.
        return name.isNotEmpty() && name.isNotBlank()
    }

    fun onConfirmIconClicked(name: String, username: String, email: String, street: String, city: String, postalCode: String, country: String, dob: String, photoPath: Uri?, profileExtension: String?) {
        // setValue requires the main thread. Each failing check below replaces loading with its
        // failure and returns.
        _profileUpdatedLiveData.value = SingleEvent(Outcome.loading(true))
        if (!isNameValid(name)) {
            _profileUpdatedLiveData.value = SingleEvent(Outcome.failure(ProfileInvalidDataField.INVALID_NAME))
            return
        }

        if (!isValidEmail(email)) {
            _profileUpdatedLiveData.value = SingleEvent(Outcome.failure(ProfileInvalidDataField.INVALID_EMAIL))
            return
        }

        // Name and email are checked first, so either one can fail without a repository lookup.
        isUsernameValid(username, object : (ProfileInvalidDataField) -> Unit {
            override fun invoke(usernameCheck: ProfileInvalidDataField) {
                val isUsernameValid = usernameCheck == ProfileInvalidDataField.VALID_USERNAME_FOR_EDIT || usernameCheck == ProfileInvalidDataField.VALID_USERNAME
                if (!isUsernameValid) {
                    _profileUpdatedLiveData.value = SingleEvent(
                            Outcome.failure(usernameCheck)
                    )
                    return
                }
                // The edited fields go to the remote profile, then to the local copy. If no profile
                // has been loaded, nothing is written.
                profile?.let {
                    it.name = name
                    it.username = username
                    it.email = email
                    it.location = street
                    it.city = city
                    it.postalCode = postalCode
                    it.country = country
                    it.dateOfBirth = dob
                    // Both save paths share this callback, which publishes success and then
                    // refreshes chat data.
                    val onSaved = {
                        _profileUpdatedLiveData.value = SingleEvent(
                                Outcome.success(true)
                        )
                        updateChatChannels()
                    }
                    // A picked photo is uploaded first; the account update follows it.
                    if (photoPath != null) profileRepository.updateProfilePicture(getRealm(), it, photoPath,
                            PROFILE_PICTURE_PATH + it.id + (profileExtension?.let { extension -> ".$extension" } ?: ""), onSaved) {
                        // A failed picture save reports a GenericError that names no field.
                        _profileUpdatedLiveData.value = SingleEvent(Outcome.failure(object : GenericError {}))
                    }
                    else profileRepository.updateUserAccount(getRealm(), it, onSaved)
                }
            }

        })
    }

    private fun updateChatChannels() {
        // Uses the repository overload that takes no realm. A null profile skips the chat update.
        profileRepository.getProfile { profile: ProfileModel? ->
            profile?.let {
                blackBoxChatClient.updateChannelsDataForUser(it)
            }
        }
    }

    /**
     * The code goes to the remote profile and then to the local copy (patchProfileAccount), and
     * the answer is published. An accepted code is also set on the cached profile, which a later
     * confirm saves whole.
     */
    fun updateQRCode(qrCode: String) {
        profileRepository.getProfile(getRealm(), false) { profile: ProfileModel? ->
            profileRepository.patchProfileAccount(
                    gsonUtils.getJsonFromFields(
                            "qrCode" to qrCode
                    )
            ) { response: CreateAccountResponse? ->
                if (response?.createAccountState == CreateAccountState.OK) this.profile?.qrCode = qrCode
                _qrCodeLiveData.postValue(response)
            }
        }

    }

    // Records whether the given field differs from the stored profile and publishes whether any field changed
    fun checkIfProfileFieldChanged(value: String?, type: ProfileDataField): MutableLiveData<Boolean>? {
        // With a null value or no cached profile, nothing is recorded and null is returned, so
        // callers must allow for a missing LiveData.
        return if (value != null && profile != null) {
            isFieldChangedList[type.ordinal] = when (type) {
                // PHOTO and QR_CODE compare nothing stored. An empty value means changed, and any
                // text means unchanged.
                ProfileDataField.PHOTO -> value.isEmpty()
                ProfileDataField.NAME -> checkFieldChangedWithProfileData(
                        value,
                        profile?.name
                )
                ProfileDataField.USERNAME -> checkFieldChangedWithProfileData(
                        value,
                        profile?.username
                )
                ProfileDataField.EMAIL -> checkFieldChangedWithProfileData(
                        value,
                        profile?.email
                )
                ProfileDataField.STREET -> checkFieldChangedWithProfileData(
                        value,
                        profile?.location
                )
                ProfileDataField.CITY -> checkFieldChangedWithProfileData(
                        value,
                        profile?.city
                )
                ProfileDataField.POSTAL_CODE -> checkFieldChangedWithProfileData(
                        value,
                        profile?.postalCode
                )
                ProfileDataField.COUNTRY -> checkFieldChangedWithProfileData(
                        value,
                        profile?.country
                )
                ProfileDataField.DATE_OF_BIRTH -> checkFieldChangedWithProfileData(
                        value,
                        profile?.dateOfBirth
                )
                ProfileDataField.QR_CODE -> value.isEmpty()
            }

            // For example, if NAME is flagged and then edited back to the stored name, its slot
            // clears, and the result stays true only while another slot is still true.
            _profileFieldsChangedLiveData.value = isFieldChangedList.any { it }
            _profileFieldsChangedLiveData
        } else {
            null
        }
    }

    /**
     * When a stored value exists, any difference counts, so stored Ann against typed ann gives
     * true. When the stored value is null, only non-blank input counts.
     */
    private fun checkFieldChangedWithProfileData(textValue: String, profileField: String?): Boolean {
        return profileField?.let {
            textValue != profileField
        } ?: run {
            textValue.isNotEmpty() && textValue.isNotBlank()
        }
    }

    fun logout() {
        logoutUtils.logOut()
        // This is set with setValue after logOut returns, so logout must be called on the main
        // thread.
        _logoutLiveData.value = true
    }

    companion object {
        private const val PROFILE_FIELDS_COUNT = 10
        private const val NAME = "name"
        private const val PHOTO = "photo"
        private const val PROFILE_PICTURE_PATH = "profiles/"
    }

}
