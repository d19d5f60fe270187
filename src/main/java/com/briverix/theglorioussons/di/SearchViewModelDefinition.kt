package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.search.SearchViewModel
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the SearchViewModel.
 *
 * Koin resolves the [SearchPresenter] and [ProfileRepository] by type from the
 * current scope.
 */
val SearchViewModelDefinition: Definition<SearchViewModel> = {
    SearchViewModel(
        get<SearchPresenter>(),
        get<ProfileRepository>()
    )
}
