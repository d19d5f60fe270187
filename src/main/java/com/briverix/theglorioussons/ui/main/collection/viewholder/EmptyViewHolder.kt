package com.briverix.theglorioussons.ui.main.collection.viewholder

import android.view.View
import com.briverix.theglorioussons.ui.base.BaseViewHolder

/**
 * A placeholder row: bind ignores whatever item it gets.
 */
class EmptyViewHolder(
        override val containerView: View
): BaseViewHolder(containerView) {

    /**
     * Nothing is bound to the empty view.
     * @param item The information to bind to the display.
     */
    override fun <T : Any> bind(item: T) {
    }
}
