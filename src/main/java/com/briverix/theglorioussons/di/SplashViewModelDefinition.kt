/*
 * Builds the SplashViewModel, the widest of these definitions, by resolving eight repositories
 * from the Koin scope one after another and handing all of them to the constructor. The lookups
 * run in the order written, so a missing definition for any type stops creation at that point with
 * a Koin error, and the repositories after it are not resolved.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.ui.splash.SplashViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SplashViewModelDefinition : Function2<Scope, DefinitionParameters, SplashViewModel> {
  /**
   * Each lookup uses the unqualified definition of its type and passes no parameters. The invoke
   * parameters are never forwarded.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): SplashViewModel {
     val profileRepository = scope.get<ProfileRepository>(qualifier = null, parameters = null)
     val albumsRepository = scope.get<AlbumsRepository>(qualifier = null, parameters = null)
     val concertsRepository = scope.get<ConcertsRepository>(qualifier = null, parameters = null)
     val memorabiliaRepository = scope.get<MemorabiliaRepository>(qualifier = null, parameters = null)
     val stampsRepository = scope.get<StampsRepository>(qualifier = null, parameters = null)
     val rewardsRepository = scope.get<RewardsRepository>(qualifier = null, parameters = null)
     val merchandiseRepository = scope.get<MerchandiseRepository>(qualifier = null, parameters = null)
     val mediaRepository = scope.get<MediaRepository>(qualifier = null, parameters = null)
     // Named arguments tie each repository to its constructor parameter, so reordering the val
     // lines above changes only the lookup order, not the wiring.
     return SplashViewModel(
      profileRepository = profileRepository,
      albumsRepository = albumsRepository,
      concertsRepository = concertsRepository,
      memorabiliaRepository = memorabiliaRepository,
      stampsRepository = stampsRepository,
      rewardsRepository = rewardsRepository,
      merchandiseRepository = merchandiseRepository,
      mediaRepository = mediaRepository
    )
   }
}
