package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.profile.passbook.PassbookViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition for PassbookViewModel.
 */
val PassbookViewModelDefinition: (Scope, DefinitionParameters) -> PassbookViewModel = { scope, _ ->
    PassbookViewModel(scope.get<ProfileRepository>())
}
