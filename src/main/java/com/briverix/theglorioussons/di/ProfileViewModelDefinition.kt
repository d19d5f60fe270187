/*
 * Assembles a ProfileViewModel from five dependencies taken out of the Koin scope: the profile
 * repository, the image-loading and logout helpers, the chat client and GsonUtils. Each is looked
 * up by type alone, with no qualifier and no parameters, and the results go to the constructor as
 * named arguments.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.profile.edit.ProfileViewModel
import com.briverix.theglorioussons.util.ImageLoaderUtil
import com.briverix.theglorioussons.util.LogoutUtils
import com.briverix.theglorioussons.util.data.GsonUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProfileViewModelDefinition : Function2<Scope, DefinitionParameters,
    ProfileViewModel> {
  /**
   * The parameters argument is unused. If any of the five lookups finds no definition, Koin throws
   * and no view model is created.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileViewModel {
     val profileRepository = scope.get<ProfileRepository>(qualifier = null,
         parameters = null)
     val imageLoaderUtil = scope.get<ImageLoaderUtil>(qualifier = null,
         parameters = null)
     val blackBoxChatClient = scope.get<BlackBoxChatClient>(qualifier =
        null, parameters = null)
     val gsonUtils = scope.get<GsonUtils>(qualifier = null, parameters = null)
     val logoutUtils = scope.get<LogoutUtils>(qualifier = null, parameters =
        null)
     return ProfileViewModel(
      profileRepository = profileRepository,
      imageLoaderUtil = imageLoaderUtil,
      blackBoxChatClient = blackBoxChatClient,
      gsonUtils = gsonUtils,
      logoutUtils = logoutUtils
    )
   }
}
