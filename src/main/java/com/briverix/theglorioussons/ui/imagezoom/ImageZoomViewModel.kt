/*
 * Deletes and reports a zoomed photo by its path. A delete first goes through the profile
 * repository. Only when that call's callback runs is the local record removed from the Realm given
 * by getRealm, and the view then learns of it through deletePhotoLiveData.
 */
package com.briverix.theglorioussons.ui.imagezoom

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.ReportsRepository
import com.briverix.theglorioussons.ui.base.BaseViewModel

class ImageZoomViewModel(
    private val profileRepository: ProfileRepository,
    private val reportsRepository: ReportsRepository,
    private val memorabiliaRepository: MemorabiliaRepository
) : BaseViewModel() {

    private val deletePhotoLiveDataMutable: MutableLiveData<Boolean> = MutableLiveData()
    val deletePhotoLiveData: LiveData<Boolean>
        get() = deletePhotoLiveDataMutable

    fun onDeletePhoto(path: String) {
        profileRepository.deleteMemorabilia(path) {
            // True is posted only when this local removal returns true. A failed removal posts
            // nothing, so observers never see false here.
            if (memorabiliaRepository.deleteMemorabiliaByPath(getRealm(), path)) {
                deletePhotoLiveDataMutable.postValue(true)
            }
        }
    }

    fun onReportPhoto(path: String, profileId: String) {
        reportsRepository.reportPhoto(path, profileId, {}, { exception ->
            exception?.message
        })
    }
}
