/*
 * Base for RecyclerView holders that expose their root as containerView for synthetic view access;
 * each subclass binds one item.
 */
package com.briverix.theglorioussons.ui.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

abstract class BaseViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {

    abstract fun <T : Any> bind(item: T)
}
