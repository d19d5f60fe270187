package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.fenrera.mediaplayer.MediaPlayerController
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the MediaPlayerViewModel.
 *
 * Koin resolves the [MediaPlayerController] by type from the current scope.
 */
val MediaPlayerViewModelDefinition: Definition<MediaPlayerViewModel> = {
    MediaPlayerViewModel(
        get<MediaPlayerController>()
    )
}
