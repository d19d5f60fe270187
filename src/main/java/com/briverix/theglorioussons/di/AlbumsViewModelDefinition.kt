/*
 * Supplies Koin with a factory for AlbumsViewModel, whose only dependency is the albums repository
 * looked up in the caller's scope.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.ui.main.collection.album.AlbumsViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AlbumsViewModelDefinition : Function2<Scope, DefinitionParameters, AlbumsViewModel>
    {
  /**
   * The parameters argument is not read, so values passed at injection time have no effect on the
   * result.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): AlbumsViewModel {
     val albumsRepository = scope.get<AlbumsRepository>(qualifier = null, parameters = null)
     return AlbumsViewModel(
      albumsRepository = albumsRepository
    )
   }
}
