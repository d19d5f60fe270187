package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition for PublicProfileViewModel.
 * Dependencies: BlackBoxChatClient, ProfileRepository, and various Collection Repositories.
 */
val PublicProfileViewModelDefinition: (Scope, DefinitionParameters) -> PublicProfileViewModel = { scope, _ ->
    PublicProfileViewModel(
        scope.get<BlackBoxChatClient>(),
        scope.get<ProfileRepository>(),
        scope.get<AlbumsRepository>(),
        scope.get<ConcertsRepository>(),
        scope.get<MemorabiliaRepository>(),
        scope.get<StampsRepository>(),
        scope.get<MerchandiseRepository>()
    )
}
