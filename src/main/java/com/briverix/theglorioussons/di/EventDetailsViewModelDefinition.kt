/*
 * Builds an EventDetailsViewModel from a VideoStreamingRepository and a TikiUserPref, both
 * resolved from the given Koin scope.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.ui.main.event.detail.EventDetailsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The definition parameters are ignored, and every call constructs a fresh instance.
 */
val EventDetailsViewModelDefinition: (Scope, DefinitionParameters) -> EventDetailsViewModel = { scope, _ ->
    EventDetailsViewModel(scope.get<VideoStreamingRepository>(), scope.get<TikiUserPref>())
}
