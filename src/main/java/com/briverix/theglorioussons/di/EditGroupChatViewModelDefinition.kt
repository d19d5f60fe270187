package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatViewModel
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the EditGroupChatViewModel.
 *
 * Koin resolves the [BlackBoxChatClient], [ProfileRepository] and [SearchPresenter]
 * by type from the current scope.
 */
val EditGroupChatViewModelDefinition: Definition<EditGroupChatViewModel> = {
    EditGroupChatViewModel(
        get<BlackBoxChatClient>(),
        get<ProfileRepository>(),
        get<SearchPresenter>()
    )
}
