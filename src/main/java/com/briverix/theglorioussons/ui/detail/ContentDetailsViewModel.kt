package com.briverix.theglorioussons.ui.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.ui.base.BaseViewModel

class ContentDetailsViewModel(
    private val profileRepository: ProfileRepository
) : BaseViewModel()
{
    val profileLiveData: MutableLiveData<ProfileModel> = MutableLiveData()

    private var profileModel: ProfileModel? = null

    /**
     * A null profileId loads the logged-in user's profile. Any other id fetches that profile and
     * marks it public. The UI is updated only when shouldRefreshUi is set.
     */
    fun onRefreshProfileCache(profileId: String?, shouldRefreshUi: Boolean = false) {
        if(profileId == null) {
            profileRepository.getProfile(getRealm(), false) { profile ->
                profileModel = profile
                if(shouldRefreshUi)
                    onProvideProfile()
            }
        } else {
            //If we aren't using the logged in user's profile, we need to change the ProfileModel from the .getProfile()
            // to the one from .fetchProfileById(). We also set isPublicProfile to true in this case.
            profileRepository.fetchProfileById(profileId) { publicProfile ->
                profileModel = publicProfile
                profileModel?.isPublicProfile = true
                if(shouldRefreshUi)
                    onProvideProfile()
            }
        }
    }

    fun onProvideProfile() {
        // postValue accepts calls from any thread. It posts null if no profile has loaded yet.
        profileLiveData.postValue(profileModel)
    }

    fun getProfileLiveData(): LiveData<ProfileModel> = profileLiveData
}
