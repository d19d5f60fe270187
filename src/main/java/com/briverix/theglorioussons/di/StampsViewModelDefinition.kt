package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.ui.main.collection.stamp.StampsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition for [StampsViewModel].
 *
 * This resolves the dependency on the [StampsRepository] and
 * instantiates the [StampsViewModel] for the DI container.
 */
val StampsViewModelDefinition: (Scope, DefinitionParameters) -> StampsViewModel = { scope, _ ->
    StampsViewModel(scope.get<StampsRepository>())
}
