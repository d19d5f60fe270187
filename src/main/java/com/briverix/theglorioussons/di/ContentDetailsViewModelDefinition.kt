package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the ContentDetailsViewModel.
 *
 * Koin resolves the [ProfileRepository] by type from the current scope.
 */
val ContentDetailsViewModelDefinition: Definition<ContentDetailsViewModel> = {
    ContentDetailsViewModel(
        get<ProfileRepository>()
        )
}
