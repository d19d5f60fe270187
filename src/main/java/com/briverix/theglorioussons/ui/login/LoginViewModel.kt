package com.briverix.theglorioussons.ui.login

import android.util.Patterns

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.CreateAccountResponse
import com.briverix.theglorioussons.data.remote.response.TikiUserResponse
import com.briverix.theglorioussons.data.remote.streaming.VideoStreamingModule
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseUser

import org.koin.core.KoinComponent
import org.koin.core.inject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The login screen's view model, shared by its fragments: the sign-up form's checks, the account
 * saves (e-mail sign-up with a QR code, or the profile of a Google/Facebook user), the live-video
 * platform's login and the default chat channel joined at sign-in.
 */
class LoginViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    unconsumedMessagesPref: ChatUnconsumedMessagesPref
) : BaseViewModel(), KoinComponent {

    private val profileRepository: ProfileRepository by inject()

    private val _validProfileLiveData = MutableLiveData<SingleEvent<Outcome<ValidProfileModel>>>()
    private val _saveUserAccountLiveData = MutableLiveData<CreateAccountResponse>()
    private val _chatCreatedLiveData = MutableLiveData<Boolean>()

    /** The sign-up form's check: in progress, the valid form, or the first field that failed. */
    val validProfileLiveData: LiveData<SingleEvent<Outcome<ValidProfileModel>>> get() = _validProfileLiveData
    /** The outcome of an account save. */
    val saveUserAccountLiveData: LiveData<CreateAccountResponse> get() = _saveUserAccountLiveData
    /** The default channel was asked for; the value says whether the user is a beta user. */
    val chatCreatedLiveData: LiveData<Boolean> get() = _chatCreatedLiveData

    /**
     * Checks the fields in the form's order (name, username, e-mail, password), then whether the
     * username is taken, which needs the other profiles' usernames.
     */
    fun onCreateAccountClicked(profileModel: ProfileModel, password: String) {
        _validProfileLiveData.value = SingleEvent(Outcome.loading(true))
        val invalidField = when {
            profileModel.name.isNullOrBlank() -> ProfileInvalidDataField.INVALID_NAME
            profileModel.username.isNullOrBlank() -> ProfileInvalidDataField.INVALID_EMPTY_USERNAME
            !isValidEmail(profileModel.email) -> ProfileInvalidDataField.INVALID_EMAIL
            password.isBlank() -> ProfileInvalidDataField.INVALID_PASSWORD
            else -> null
        }
        if (invalidField != null) {
            _validProfileLiveData.value = SingleEvent(Outcome.failure(invalidField))
            return
        }
        profileRepository.getUsernames { usernames: List<String>? ->
            _validProfileLiveData.postValue(
                SingleEvent(
                    when {
                        usernames == null -> Outcome.failure(ProfileInvalidDataField.INVALID_NON_EXIST_USERNAME_OR_DB_ERROR)
                        usernames.contains(profileModel.username) -> Outcome.failure(ProfileInvalidDataField.INVALID_USERNAME)
                        else -> Outcome.success(ValidProfileModel(profileModel, password))
                    }
                )
            )
        }
    }

    /** An e-mail sign-up: the QR code is checked, then the account and its profile are made. */
    fun saveNewAccount(profile: ProfileModel, password: String) {
        profileRepository.saveUserAccount(getRealm(), profile, password) {
            _saveUserAccountLiveData.postValue(it)
        }
    }

    /** A Google or Facebook sign-in: the user's profile is made on the first one. */
    fun saveNewAccount(user: FirebaseUser) {
        profileRepository.saveUserAccount(getRealm(), user) {
            _saveUserAccountLiveData.postValue(it)
        }
    }

    /**
     * Signs the Firebase user in to the live-video platform, which answers with its user id and
     * auth key. The task fails when the platform cannot be reached or refuses the login.
     */
    fun loginTikiClient(firebaseUser: FirebaseUser): Task<TikiUserResponse?> {
        val taskCompletionSource = TaskCompletionSource<TikiUserResponse?>()
        VideoStreamingModule.provideVideoStreamingLoginService().loginUser(firebaseUser.uid)
            .enqueue(object : Callback<TikiUserResponse> {
                override fun onResponse(call: Call<TikiUserResponse>, response: Response<TikiUserResponse>) {
                    if (response.isSuccessful) {
                        taskCompletionSource.setResult(response.body())
                    } else {
                        taskCompletionSource.setException(HttpException(response))
                    }
                }

                override fun onFailure(call: Call<TikiUserResponse>, t: Throwable) {
                    taskCompletionSource.setException(t as? Exception ?: Exception(t))
                }
            })
        return taskCompletionSource.task
    }

    /**
     * Asks for the default channel without waiting for it, then tells whether the signed-in user
     * is a beta user, which only the remote profile knows.
     */
    fun createDefaultChannel() {
        blackBoxChatClient.createDefaultChannel { }
        profileRepository.getProfile { profile ->
            _chatCreatedLiveData.postValue(profile.isBeta)
        }
    }

    private fun isValidEmail(email: String?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
