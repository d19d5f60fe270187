/*
 * Produces a LoginViewModel with the same two dependencies the chat view model takes, a
 * BlackBoxChatClient and the unconsumed-messages preference, each fetched from the Koin scope.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.login.LoginViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginViewModelDefinition : Function2<Scope, DefinitionParameters, LoginViewModel> {
  /**
   * Ignores parameters, so every dependency comes from scope lookups alone.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginViewModel {
     val blackBoxChatClient = scope.get<BlackBoxChatClient>(qualifier =
        null, parameters = null)
     val unconsumedMessagesPref =
         scope.get<ChatUnconsumedMessagesPref>(qualifier = null, parameters = null)
     return LoginViewModel(
      blackBoxChatClient = blackBoxChatClient,
      unconsumedMessagesPref = unconsumedMessagesPref
    )
   }
}
