/*
 * Builds a MemorabiliaDetailsViewModel for Koin from a single dependency, the ProfileRepository
 * resolved in the given scope.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.main.collection.memorabilia.detail.MemorabiliaDetailsViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MemorabiliaDetailsViewModelDefinition : Function2<Scope, DefinitionParameters,
    MemorabiliaDetailsViewModel> {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): MemorabiliaDetailsViewModel {
     // Nothing passed in parameters reaches the view model; only this lookup feeds it.
     val profileRepository = scope.get<ProfileRepository>(qualifier = null,
         parameters = null)
     return MemorabiliaDetailsViewModel(
      profileRepository = profileRepository
    )
   }
}
