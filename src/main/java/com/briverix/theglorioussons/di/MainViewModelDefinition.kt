package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.LiveEventRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.ui.main.MainViewModel
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the MainViewModel.
 *
 * Koin resolves each dependency by type from the current scope, in the order
 * the constructor takes them.
 */
val MainViewModelDefinition: Definition<MainViewModel> = {
    MainViewModel(
        get<StampsRepository>(),
        get<RewardsRepository>(),
        get<ConcertsRepository>(),
        get<MemorabiliaRepository>(),
        get<AlbumsRepository>(),
        get<MerchandiseRepository>(),
        get<MediaRepository>(),
        get<ProfileRepository>(),
        get<LiveEventRepository>(),
        get<VideoStreamingRepository>()
    )
}
