/*
 * Creates a ChannelsListViewModel by pulling a BlackBoxChatClient and a ProfileRepository out of
 * the Koin scope handed to invoke, then passing them in as named constructor arguments.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * As a Function2 of Scope and DefinitionParameters, the object has the same type as a Koin
 * definition lambda with a Scope receiver.
 */
internal object ChannelsListViewModelDefinition : Function2<Scope, DefinitionParameters,
    ChannelsListViewModel> {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ChannelsListViewModel {
     val blackBoxChatClient = scope.get<BlackBoxChatClient>(qualifier =
        null, parameters = null)
     val profileRepository = scope.get<ProfileRepository>(qualifier = null,
         parameters = null)
     return ChannelsListViewModel(
      blackBoxChatClient = blackBoxChatClient,
      profileRepository = profileRepository
    )
   }
}
