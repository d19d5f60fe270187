package com.briverix.theglorioussons.ui.base

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.reflect.KClass

/**
 * A fragment with its own view model of [clazz], made by Koin when first read.
 */
abstract class BaseFragment<VM : ViewModel>(private val clazz: KClass<VM>) : Fragment() {

    val viewModel: VM by lazy { getViewModel(clazz) }
}
