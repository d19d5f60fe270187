package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.analytics.Analytics
import com.briverix.theglorioussons.data.LiveChatMessagesRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.ReportsRepository
import com.briverix.theglorioussons.ui.main.live.LiveEventChatViewModel
import org.koin.core.definition.Definition

/**
 * ViewModel definition for the LiveEventChatViewModel.
 *
 * Koin resolves the [ProfileRepository], [ReportsRepository], [LiveChatMessagesRepository]
 * and [Analytics] by type from the current scope.
 */
val LiveEventChatViewModelDefinition: Definition<LiveEventChatViewModel> = {
    LiveEventChatViewModel(
        get<ProfileRepository>(),
        get<ReportsRepository>(),
        get<LiveChatMessagesRepository>(),
        get<Analytics>()
    )
}
