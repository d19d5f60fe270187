package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.ui.main.media.MediaViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition for the MediaViewModel.
 */
val MediaViewModelDefinition: (Scope, DefinitionParameters) -> MediaViewModel = { scope, _ ->
    MediaViewModel(scope.get<MediaRepository>())
}
