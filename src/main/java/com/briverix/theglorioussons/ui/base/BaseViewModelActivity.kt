package com.briverix.theglorioussons.ui.base

import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.reflect.KClass

/**
 * An activity with its view model of [clazz], made by Koin when first read.
 */
abstract class BaseViewModelActivity<VM : ViewModel>(private val clazz: KClass<VM>) : BaseActivity() {

    val viewModel: VM by lazy { getViewModel(clazz) }
}
