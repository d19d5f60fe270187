package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.ReportsRepository
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomViewModel
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the ImageZoomViewModel.
 *
 * Koin resolves the [ProfileRepository], [ReportsRepository] and [MemorabiliaRepository]
 * by type from the current scope.
 */
val ImageZoomViewModelDefinition: Definition<ImageZoomViewModel> = {
    ImageZoomViewModel(
        get<ProfileRepository>(),
        get<ReportsRepository>(),
        get<MemorabiliaRepository>()
    )
}
