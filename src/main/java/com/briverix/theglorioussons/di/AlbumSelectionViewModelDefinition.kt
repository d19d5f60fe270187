/*
 * Builds an AlbumSelectionViewModel for Koin: invoke resolves the albums and profile repositories
 * from the given scope and passes them to the constructor by name.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.selection.album.AlbumSelectionViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AlbumSelectionViewModelDefinition : Function2<Scope, DefinitionParameters,
    AlbumSelectionViewModel> {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): AlbumSelectionViewModel {
     // A null qualifier and null parameters ask Koin for the unnamed definition of the type, and
     // Koin throws if none is registered.
     val albumsRepository = scope.get<AlbumsRepository>(qualifier = null,
         parameters = null)
     val profileRepository = scope.get<ProfileRepository>(qualifier = null,
         parameters = null)
     return AlbumSelectionViewModel(
      albumsRepository = albumsRepository,
      profileRepository = profileRepository
    )
   }
}
