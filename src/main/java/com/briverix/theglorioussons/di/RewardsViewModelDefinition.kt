/*
 * Builds a RewardsViewModel from the RewardsRepository resolved in the given Koin scope.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.ui.main.collection.reward.RewardsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The definition parameters are ignored, and every call constructs a fresh instance.
 */
val RewardsViewModelDefinition: (Scope, DefinitionParameters) -> RewardsViewModel = { scope, _ ->
    RewardsViewModel(scope.get<RewardsRepository>())
}
