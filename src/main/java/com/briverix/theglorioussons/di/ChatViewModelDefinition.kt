/*
 * Wires up a ChatViewModel from the scope: the chat client and the unconsumed-messages preference
 * are resolved first, then handed to the constructor.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.chat.ChatViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChatViewModelDefinition : Function2<Scope, DefinitionParameters, ChatViewModel> {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ChatViewModel {
     val blackBoxChatClient = scope.get<BlackBoxChatClient>(qualifier =
        null, parameters = null)
     // If either type has no definition in the scope, Koin raises an error before the view model
     // is built.
     val unconsumedMessagesPref =
         scope.get<ChatUnconsumedMessagesPref>(qualifier = null, parameters = null)
     return ChatViewModel(
      blackBoxChatClient = blackBoxChatClient,
      unconsumedMessagesPref = unconsumedMessagesPref
    )
   }
}
