/*
 * Koin calls this factory object to produce a ConversationViewModel. Invoke looks up the profile
 * and reports repositories plus GsonUtils in the supplied scope and passes all three to the view
 * model.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.ReportsRepository
import com.briverix.theglorioussons.ui.chat.conversation.ConversationViewModel
import com.briverix.theglorioussons.util.data.GsonUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationViewModelDefinition : Function2<Scope, DefinitionParameters,
    ConversationViewModel> {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ConversationViewModel {
     val profileRepository = scope.get<ProfileRepository>(qualifier = null,
         parameters = null)
     val reportsRepository = scope.get<ReportsRepository>(qualifier = null,
         parameters = null)
     // Resolved like the repositories, with no qualifier, so an unnamed GsonUtils definition must
     // exist in the scope.
     val gsonUtils = scope.get<GsonUtils>(qualifier = null, parameters = null)
     return ConversationViewModel(
      profileRepository = profileRepository,
      reportsRepository = reportsRepository,
      gsonUtils = gsonUtils
    )
   }
}
