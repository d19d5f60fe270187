/*
 * Declares the albums screen contract. Event holds the calls that start the screen with a profile
 * and ask for albums. Observable exposes wrapped album-list outcomes plus a synchronization flag.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import androidx.lifecycle.LiveData

import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

interface AlbumsContract {

    interface Event {
        fun onInit(profileModel: ProfileModel)
        fun onProvideAlbums()
    }

    interface Observable {
        val albumsLiveData : LiveData<SingleEvent<Outcome<List<AlbumModel>>>>
        val areAlbumsSynchronizedLiveData: LiveData<Boolean>
    }

}
