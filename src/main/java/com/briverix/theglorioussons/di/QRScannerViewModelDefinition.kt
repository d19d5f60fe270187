package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.scanner.QRScannerViewModel
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the QRScannerViewModel.
 *
 * Koin resolves the [MerchandiseRepository] and [ProfileRepository] by type
 * from the current scope.
 */
val QRScannerViewModelDefinition: Definition<QRScannerViewModel> = {
    QRScannerViewModel(
        get<MerchandiseRepository>(),
        get<ProfileRepository>()
    )
}
