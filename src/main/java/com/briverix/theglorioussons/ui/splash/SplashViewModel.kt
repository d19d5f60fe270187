/*
 * Starts a one-shot background sync for a signed-in Firebase user. onInit launches a single
 * coroutine on the IO dispatcher that pulls profile, album, concert, stamp, reward, merchandise
 * and media data into Realm. The repositories are called one after another.
 */
package com.briverix.theglorioussons.ui.splash

import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SplashViewModel (
    private val profileRepository: ProfileRepository,
    private val albumsRepository: AlbumsRepository,
    private val concertsRepository: ConcertsRepository,
    private val memorabiliaRepository: MemorabiliaRepository,
    private val stampsRepository: StampsRepository,
    private val rewardsRepository: RewardsRepository,
    private val merchandiseRepository: MerchandiseRepository,
    private val mediaRepository: MediaRepository
) : BaseViewModel() {

    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Read once when the view model is constructed; a user who signs in later still leaves this
     * null for this instance.
     */
    private val profileId = FirebaseAuth.getInstance().currentUser?.uid

    fun onInit() {
        // With no signed-in user, no repository syncs at all, including those that take no profile
        // id.
        if (profileId == null) return

        // The calls run strictly in order, so an exception from one stops every later sync in this
        // coroutine.
        coroutineScope.launch(Dispatchers.IO) {
            profileRepository.syncProfileData(getRealm(), profileId)
            albumsRepository.syncAlbumData(getRealm())
            concertsRepository.syncConcertData(getRealm())
            stampsRepository.syncStampsData(getRealm())
            rewardsRepository.syncRewardData(getRealm())
            merchandiseRepository.syncMerchData(getRealm())
            mediaRepository.syncMediaData(getRealm())
        }
    }
}
