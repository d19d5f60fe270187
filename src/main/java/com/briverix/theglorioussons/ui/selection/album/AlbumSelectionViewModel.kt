/*
 * Loads albums, marks each active by whether its id is in a set of ids seeded once from the
 * profile, and posts them sorted by order as single events. Toggling flips one id in that set and
 * posts just that album. updateProfile replaces the profile's albumIds with the set. If
 * updateProfile runs before any load has seeded the set, only ids toggled so far are written.
 * Every repository call gets the realm from getRealm, which onCleared closes.
 */
package com.briverix.theglorioussons.ui.selection.album

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class AlbumSelectionViewModel(
    private val albumsRepository: AlbumsRepository,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    /**
     * Each load posts a loading event and then a success event. A null album list, an empty list
     * or a missing profile all end as an empty success, not an error.
     */
    private val albumsMutableLiveData = MutableLiveData<SingleEvent<Outcome<List<AlbumModel>>>>()
    val albumsLiveData: LiveData<SingleEvent<Outcome<List<AlbumModel>>>>
        get() = albumsMutableLiveData

    /**
     * Holds only the album changed by the latest toggle, not the whole list.
     */
    private val albumMutableLiveData = MutableLiveData<AlbumModel>()
    val albumLiveData: LiveData<AlbumModel>
        get() = albumMutableLiveData

    /**
     * Set to true when the write starts and to false when updateUserAccount calls back. It stays
     * true if getProfile returns no profile.
     */
    private val updateProfileMutableLiveData = MutableLiveData<Boolean>()
    val updateProfileLiveData: LiveData<Boolean>
        get() = updateProfileMutableLiveData

    /**
     * Ids of albums marked active; seeded from the profile by the first getAlbums, toggled by
     * toggleAlbumSelection and written back by updateProfile.
     */
    private val activeAlbums = mutableSetOf<String>()
    /**
     * Once set, later loads skip the profile's albumIds, so they cannot undo toggles.
     */
    private var areActiveAlbumsSeeded = false
    val areAlbumsSynchronizedLiveData: LiveData<Boolean>
        get() = albumsRepository.areAlbumsSynchronizedLiveData()

    override fun onCleared() {
        super.onCleared()
        // Closes the realm that all repository calls in this class were given.
        getRealm().close()
    }

    fun getAlbums() {
        albumsMutableLiveData.postValue(SingleEvent(Outcome.loading(true)))
        albumsRepository.getAlbums(getRealm()) { albums ->
            albums?.let { list ->
                if (list.isNotEmpty()) {
                    profileRepository.getProfile(getRealm(), false) { profile ->
                        profile?.let {
                            // Seeding the active albums from the profile on the first load;
                            // every load marks those in activeAlbums, so a reload keeps the
                            // toggles made here
                            it.albumIds.forEach { favoriteId ->
                                list.forEach { album ->
                                    if (!areActiveAlbumsSeeded && album.id == favoriteId) {
                                        // For example, profile ids [a, c] and album ids [a, b, c]
                                        // give activeAlbums {a, c}. The flag is only set after
                                        // both loops, so a single load adds every match.
                                        activeAlbums.add(album.id!!)
                                    }
                                }
                            }
                            areActiveAlbumsSeeded = true
                            list.forEach { album -> album.isActive = activeAlbums.contains(album.id) }
                            // Results are sorted ascending by order, so active marking never
                            // changes position.
                            // Sorting
                            val finalList = list.sortedBy { it.order }
                            // Emitting
                            albumsMutableLiveData.postValue(SingleEvent(Outcome.success(finalList)))
                        } ?: run {
                            albumsMutableLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
                        }
                    }
                } else {
                    albumsMutableLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
                }
            } ?: run {
                albumsMutableLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
            }
        }
    }

    fun updateProfile() {
        updateProfileMutableLiveData.postValue(true)
        profileRepository.getProfile(getRealm(), false) { profile ->
            profile?.let {
                // A mutable set keeps insertion order, so seeded ids come first and toggled-on ids
                // follow in toggle order.
                it.albumIds = activeAlbums.toList()
                profileRepository.updateUserAccount(getRealm(), it) {
                    updateProfileMutableLiveData.postValue(false)
                }
            }
        }
    }

    fun toggleAlbumSelection(id: String?) {
        albumsRepository.getAlbumById(getRealm(), id) { album ->
            if (activeAlbums.contains(id)) {
                activeAlbums.remove(id)
                album.isActive = false
            } else {
                activeAlbums.add(id!!)
                album.isActive = true
            }
            // albumsLiveData is not posted again, so the full list stays as last loaded.
            albumMutableLiveData.postValue(album)
        }
    }
}
