package com.briverix.theglorioussons.ui.main.collection.viewholder

import android.content.res.Resources
import android.util.Log
import android.view.View
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.stamp.StampsAdapter

class SelectionViewHolder(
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
                // Non-Int items are skipped. A bad resource id is logged under the adapter's name
                // and leaves the recycled view's old description in place.
                containerView.findViewById<TextView>(R.id.itemDescription).text =
                        containerView.resources.getString(resourceId)

            } catch (notFoundException: Resources.NotFoundException) {
                // The string resource could not be found.
                Log.e(StampsAdapter::class.java.simpleName, notFoundException.toString())
            }
        }
    }
}
