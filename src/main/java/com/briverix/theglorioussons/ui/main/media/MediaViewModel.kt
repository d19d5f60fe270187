/*
 * Loads media from MediaRepository through the Realm from getRealm and exposes each result as a
 * SingleEvent of Outcome. getMedia first emits loading, then emits success or the end of loading.
 * Updates and the synchronization flag pass straight through to the repository. onCleared closes
 * the Realm.
 */
package com.briverix.theglorioussons.ui.main.media

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class MediaViewModel(
    private val mediaRepository: MediaRepository
) : BaseViewModel() {

    private val mutableMediaLiveData = MutableLiveData<SingleEvent<Outcome<List<MediaModel>>>>()
    val mediaLiveData: LiveData<SingleEvent<Outcome<List<MediaModel>>>>
        get() = mutableMediaLiveData
    val isMediaSynchronizedLiveData: LiveData<SingleEvent<Boolean>>
        get() = mediaRepository.isMediaSynchronizedLiveData

    override fun onCleared() {
        super.onCleared()
        // After this the Realm is closed, so no repository call may follow once the view model is
        // cleared.
        getRealm().close()
    }

    fun getMedia() {
        // LiveData's value setter must run on the main thread. Loading is set before the request,
        // so the fragment hides the list until the callback replies.
        mutableMediaLiveData.value = SingleEvent(Outcome.loading(true))
        mediaRepository.getMedia(getRealm()) {
            // A null or empty result only ends the loading state.
            if (!it.isNullOrEmpty()) {
                mutableMediaLiveData.value = SingleEvent(Outcome.success(it))
            } else {
                mutableMediaLiveData.value = SingleEvent(Outcome.loading(false))
            }
        }
    }

    /**
     * The change is written through the same Realm that getMedia reads from.
     */
    fun updateModel(model: MediaModel) {
        mediaRepository.updateMedia(getRealm(), model)
    }
}
