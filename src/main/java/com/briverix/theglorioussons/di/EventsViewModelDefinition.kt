/*
 * Builds an EventsViewModel around the FirebasePaidEventsManager resolved from the given Koin
 * scope.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.remote.FirebasePaidEventsManager
import com.briverix.theglorioussons.ui.main.event.EventsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The definition parameters go unused, and each call creates a new view model.
 */
val EventsViewModelDefinition: (Scope, DefinitionParameters) -> EventsViewModel = { scope, _ ->
    EventsViewModel(scope.get<FirebasePaidEventsManager>())
}
