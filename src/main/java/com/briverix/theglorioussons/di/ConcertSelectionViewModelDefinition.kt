package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.selection.concert.ConcertSelectionViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for [ConcertSelectionViewModel].
 * Injects ConcertsRepository and ProfileRepository into the ViewModel.
 */
val ConcertSelectionViewModelDefinition: (Scope, DefinitionParameters) -> ConcertSelectionViewModel = { scope, _ ->
    ConcertSelectionViewModel(scope.get<ConcertsRepository>(), scope.get<ProfileRepository>())
}
