package com.briverix.theglorioussons.ui.base

import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.reflect.KClass

/**
 * An activity with the media player: its screen's view model and the player's, made by Koin when
 * first read. Helpers of the screen read both.
 */
abstract class MediaPlayerBaseActivity<VM : ViewModel, MPVM : ViewModel>(
    private val mainClazz: KClass<VM>,
    private val mediaPlayerClazz: KClass<MPVM>
) : BaseActivity() {

    internal val mainViewModel: VM by lazy { getViewModel(mainClazz) }

    internal val mediaPlayerViewModel: MPVM by lazy { getViewModel(mediaPlayerClazz) }
}
