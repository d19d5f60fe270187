package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.PremiumRepository
import com.briverix.theglorioussons.ui.premium.PremiumViewModel
import com.briverix.theglorioussons.util.LogoutUtils
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the PremiumViewModel.
 *
 * Koin resolves the [PremiumRepository] and [LogoutUtils] by type from the
 * current scope.
 */
val PremiumViewModelDefinition: Definition<PremiumViewModel> = {
    PremiumViewModel(
        get<PremiumRepository>(),
        get<LogoutUtils>()
    )
}
