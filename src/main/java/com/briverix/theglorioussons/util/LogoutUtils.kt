/*
 * Ends the user's session in a fixed order. The chat client unregisters its FCM token and shuts
 * down, then Facebook and Firebase sign out. Next, each repository deletes its local data through
 * one shared Realm instance, which is closed afterwards. Finally, the app's private shared
 * preferences file is cleared.
 */
package com.briverix.theglorioussons.util

import android.content.Context

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth

import io.realm.Realm

class LogoutUtils(private val context: Context,
                  private val albumsRepository: AlbumsRepository,
                  private val concertsRepository: ConcertsRepository,
                  private val memorabiliaRepository: MemorabiliaRepository,
                  private val stampsRepository: StampsRepository,
                  private val rewardsRepository: RewardsRepository,
                  private val merchandiseRepository: MerchandiseRepository,
                  private val mediaRepository: MediaRepository,
                  private val profileRepository: ProfileRepository,
                  private val blackBoxChatClient: BlackBoxChatClient) {

    /**
     * Steps run strictly in sequence; an exception from any call propagates, and the steps after
     * it do not run.
     */
    fun logOut() {
        blackBoxChatClient.unregisterFcmTokenAndShutdown()

        LoginManager.getInstance().logOut()

        FirebaseAuth.getInstance().signOut()

        // One default Realm instance is passed to every delete below and closed after them.
        val realm = Realm.getDefaultInstance()

        albumsRepository.deleteAlbums(realm)

        concertsRepository.deleteConcerts(realm)

        memorabiliaRepository.deleteMemorabilia(realm)

        stampsRepository.deleteStamps(realm)

        rewardsRepository.deleteRewards(realm)

        merchandiseRepository.deleteMerch(realm)

        mediaRepository.deleteMedia(realm)

        profileRepository.deleteProfile(realm, false)

        realm.close()

        // Only the preferences file named after the package is cleared; apply() updates memory at
        // once and writes to disk in the background.
        with(context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)) {
            edit().clear().apply()
        }
    }

}
