package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatViewModel
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the CreateGroupChatViewModel.
 *
 * Koin resolves the [SearchPresenter], [ProfileRepository] and [BlackBoxChatClient]
 * by type from the current scope.
 */
val CreateGroupChatViewModelDefinition: Definition<CreateGroupChatViewModel> = {
    CreateGroupChatViewModel(
        get<SearchPresenter>(),
        get<ProfileRepository>(),
        get<BlackBoxChatClient>()
    )
}
