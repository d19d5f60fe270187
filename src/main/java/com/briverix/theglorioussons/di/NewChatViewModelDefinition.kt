package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.chat.newchat.NewChatViewModel
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the NewChatViewModel.
 *
 * Koin resolves the [BlackBoxChatClient], [SearchPresenter] and [ProfileRepository]
 * by type from the current scope.
 */
val NewChatViewModelDefinition: Definition<NewChatViewModel> = {
    NewChatViewModel(
        get<BlackBoxChatClient>(),
        get<SearchPresenter>(),
        get<ProfileRepository>()
    )
}
