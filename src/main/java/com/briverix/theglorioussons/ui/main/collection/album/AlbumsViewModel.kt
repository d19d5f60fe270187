/*
 * Loads a profile's albums through AlbumsRepository and publishes them to the view as Outcome
 * values wrapped in SingleEvent. onInit must run first: it stores the profile, posts a loading
 * state and starts the cache refresh. The refresh filters the repository's albums down to the
 * profile's album ids and then posts a success with the current list. Synchronization status is
 * read straight from the repository's LiveData. The Realm from getRealm is closed when the
 * ViewModel is cleared.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class AlbumsViewModel(private val albumsRepository : AlbumsRepository)
    : BaseViewModel(), AlbumsContract.Event, AlbumsContract.Observable {

    override val albumsLiveData = MutableLiveData<SingleEvent<Outcome<List<AlbumModel>>>>()
    override val areAlbumsSynchronizedLiveData: LiveData<Boolean>
        get() = albumsRepository.areAlbumsSynchronizedLiveData()

    private lateinit var profile: ProfileModel
    private var albums = listOf<AlbumModel>()

    override fun onInit(profileModel: ProfileModel) {
        profile = profileModel
        albumsLiveData.postValue(SingleEvent(Outcome.loading(true)))
        onRefreshAlbumsCache()
    }

    override fun onProvideAlbums() {
        albumsLiveData.postValue(SingleEvent(Outcome.success(albums)))
    }

    fun onRefreshAlbumsCache() {
        // profile is lateinit, so reading it before onInit would throw; the refresh does nothing
        // until then.
        if (!this::profile.isInitialized) return

        // Keep only the albums listed in the profile, sorted by their order
        albumsRepository.getAlbums(getRealm()) {
            albums = if (it.isNullOrEmpty()) {
                emptyList()
            } else if (profile.albumIds.isNullOrEmpty()) {
                emptyList()
            } else {
                val tempAlbums = mutableListOf<AlbumModel>()

                // Each album whose id appears in albumIds is kept, once per matching id, so
                // duplicate ids yield duplicate entries.
                profile.albumIds.forEach { albumId ->
                    it.forEach { album ->
                        if (albumId == album.id) {
                            tempAlbums.add(album)
                        }
                    }
                }

                // The final order follows album.order, not albumIds: with ids [a, b], a.order 2
                // and b.order 1, the result is [b, a].
                tempAlbums.sortedBy { it.order }
            }
        }

        onProvideAlbums()
    }

    override fun onCleared() {
        super.onCleared()
        getRealm().close()
    }

}
