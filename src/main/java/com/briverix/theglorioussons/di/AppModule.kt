/*
 * Registers the app's shared objects with Koin as singletons, each built on first request and then
 * reused for the life of the Koin application. Each get() inside a definition is resolved by the
 * constructor parameter's type, so the order of the definitions does not matter, and a type with
 * no definition fails only when something first asks for it. Definitions that call
 * androidContext() need Koin to have been started with a Context.
 */
package com.briverix.theglorioussons.di

import com.algolia.search.saas.Client
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.analytics.Analytics
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ChatRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.LiveChatMessagesRepository
import com.briverix.theglorioussons.data.LiveEventRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.PremiumRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.ReportsRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.local.service.AlbumRealmService
import com.briverix.theglorioussons.data.local.service.ConcertRealmService
import com.briverix.theglorioussons.data.local.service.MediaRealmService
import com.briverix.theglorioussons.data.local.service.MemorabiliaRealmService
import com.briverix.theglorioussons.data.local.service.MerchRealmService
import com.briverix.theglorioussons.data.local.service.ProfileRealmService
import com.briverix.theglorioussons.data.local.service.RewardRealmService
import com.briverix.theglorioussons.data.local.service.StampsRealmService
import com.briverix.theglorioussons.data.remote.FirebaseMediaManager
import com.briverix.theglorioussons.data.remote.FirebaseMerchManager
import com.briverix.theglorioussons.data.remote.FirebasePaidEventsManager
import com.briverix.theglorioussons.data.remote.FirebaseProfileManager
import com.briverix.theglorioussons.data.remote.FirebaseQRCodesManager
import com.briverix.theglorioussons.data.remote.FirebaseReportsManager
import com.briverix.theglorioussons.data.remote.FirebaseRewardsManager
import com.briverix.theglorioussons.data.remote.FirebaseStampsManager
import com.briverix.theglorioussons.data.remote.service.VideoStreamingServiceHandler
import com.briverix.theglorioussons.util.ImageLoaderUtil
import com.briverix.theglorioussons.util.LogoutUtils
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import com.briverix.theglorioussons.util.data.GsonUtils
import com.fenrera.mediaplayer.MediaPlayerController
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The app's repositories, managers, prefs, clients and helpers, one instance each.
 */
val appModule = module {
    // These definitions take no arguments, so they resolve without any other definition or the
    // Context.
    single { FirebaseProfileManager() }
    single { FirebaseQRCodesManager() }
    single { FirebaseReportsManager() }
    single { FirebaseMediaManager() }
    single { FirebaseMerchManager() }
    single { FirebaseRewardsManager() }
    single { FirebaseStampsManager() }
    single { FirebasePaidEventsManager() }
    single { VideoStreamingServiceHandler() }

    // One Realm service per data area, each a single instance shared by every definition that
    // resolves its type.
    single { ProfileRealmService() }
    single { MemorabiliaRealmService() }
    single { AlbumRealmService() }
    single { ConcertRealmService() }
    single { MediaRealmService() }
    single { MerchRealmService() }
    single { RewardRealmService() }
    single { StampsRealmService() }

    // Each get() is filled by type from a definition anywhere in this module, and the count of
    // get() calls follows the constructor, e.g. three for ProfileRepository.
    single { ProfileRepository(get(), get(), get()) }
    single { MemorabiliaRepository(get()) }
    single { ReportsRepository(get()) }
    single { AlbumsRepository(get()) }
    single { ConcertsRepository(get()) }
    single { StampsRepository(get(), get()) }
    single { RewardsRepository(get(), get()) }
    single { MerchandiseRepository(get(), get()) }
    single { MediaRepository(get(), get()) }
    single { VideoStreamingRepository(get()) }
    single { LiveEventRepository() }
    single { LiveChatMessagesRepository() }
    single { PremiumRepository(get(), get()) }

    // Prefs and helpers built with the Context from androidContext(), so they can be created
    // before any screen exists.
    single { TikiUserPref(androidContext()) }
    single { ChatUnconsumedMessagesPref(androidContext()) }
    single { GsonUtils() }
    single { ImageLoaderUtil(androidContext()) }
    single { Analytics() }
    single { MediaPlayerController(androidContext()) }
    // The Algolia search client, built from the app id and search key held as string resources;
    // both are read once, when the client is first requested.
    single {
        Client(androidContext().getString(R.string.algolia_app_id), androidContext().getString(R.string.algolia_search_key))
    }
    single { SearchPresenter(get(), get()) }

    // One chat client for the whole app, so each view model that resolves it shares its connection
    // and the listeners added to it.
    single { BlackBoxChatClient(androidContext()) }
    single { ChatRepository(get()) }
    // The Context plus nine dependencies, each resolved by its parameter's type when LogoutUtils
    // is first requested.
    single { LogoutUtils(androidContext(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
}
