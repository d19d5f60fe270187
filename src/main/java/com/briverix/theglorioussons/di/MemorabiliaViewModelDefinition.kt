/*
 * Koin definition for MemorabiliaViewModel: invoke resolves the memorabilia and profile
 * repositories, in that order, from the scope and returns a new view model built from them.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.main.collection.memorabilia.MemorabiliaViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MemorabiliaViewModelDefinition : Function2<Scope, DefinitionParameters,
    MemorabiliaViewModel> {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): MemorabiliaViewModel {
     val memorabiliaRepository =
         scope.get<MemorabiliaRepository>(qualifier = null, parameters = null)
     val profileRepository = scope.get<ProfileRepository>(qualifier = null,
         parameters = null)
     // Each call to invoke constructs a new MemorabiliaViewModel. Whether the repositories are
     // shared between calls depends on how their own definitions are registered.
     return MemorabiliaViewModel(
      memorabiliaRepository = memorabiliaRepository,
      profileRepository = profileRepository
    )
   }
}
