/*
 * Looks up the current profile's id for the details screen; the id stays null until the repository
 * callback delivers a profile.
 */
package com.briverix.theglorioussons.ui.main.collection.memorabilia.detail

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.base.BaseViewModel

class MemorabiliaDetailsViewModel(
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    var profileId: String? = null

    fun init() {
        profileRepository.getProfile {
            profileId = it?.id
        }
    }
}
