package com.briverix.theglorioussons.ui.main.collection.viewholder

import android.content.res.Resources
import android.util.Log
import android.view.View
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.stamp.StampsAdapter

class InfoViewHolder(
    override val containerView: View
) : BaseViewHolder(containerView) {
    /**
     * From a resource retrieve its string value and update the template.
     * @param item An integer with the resource identifier of the item.
     */
    override fun <T : Any> bind(item: T) {
        // Update the UI
        (item as? Int)?.let { resourceId ->
            try {
                // Items that are not Int are skipped. A missing string only logs, so a recycled
                // view keeps its previous text. The log tag is the adapter's name.
                containerView.findViewById<TextView>(R.id.infoText).text =
                    containerView.resources.getString(resourceId)

            } catch (notFoundException: Resources.NotFoundException) {
                // The string resource could not be found.
                Log.e(StampsAdapter::class.java.simpleName, notFoundException.toString())
            }
        }
    }
}
