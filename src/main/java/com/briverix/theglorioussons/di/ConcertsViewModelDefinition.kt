/*
 * Builds a ConcertsViewModel from the ConcertsRepository resolved in the given Koin scope.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.ui.main.collection.concert.ConcertsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The definition parameters go unused, and each call creates a new view model.
 */
val ConcertsViewModelDefinition: (Scope, DefinitionParameters) -> ConcertsViewModel = { scope, _ ->
    ConcertsViewModel(scope.get<ConcertsRepository>())
}
