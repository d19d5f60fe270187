/*
 * Binds a ConcertModel to a row, showing the venue as title and one formatted line with date, city
 * and country.
 */
package com.briverix.theglorioussons.ui.main.collection.concert

import android.view.View
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder

class ConcertViewHolder(override val containerView: View)
    : BaseViewHolder(containerView) {

    override fun <T : Any> bind(item: T) {
        // Any other item type makes the safe cast yield null, so the row's views keep their
        // previous text.
        val concert = item as? ConcertModel
        concert?.let {
            containerView.findViewById<TextView>(R.id.itemConcertTitleTextView)
                .text = concert.venue

            containerView.findViewById<TextView>(R.id.itemConcertDateLocTextView).text = containerView.context
                .getString(R.string.format_date_city_country_concert, concert.date, concert.city, concert.country)

        }
    }

}
