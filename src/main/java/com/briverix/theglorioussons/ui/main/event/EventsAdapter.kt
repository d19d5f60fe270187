/*
 * Shows a list of events in a RecyclerView: each row displays the event's photo, its name and a
 * line built from date and description, and reports taps through the callback given at
 * construction. The whole list is swapped through setData, which redraws every row, and the inner
 * holder calls the adapter's callback directly.
 */
package com.briverix.theglorioussons.ui.main.event

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.synthetic.main.item_event.view.*

class EventsAdapter(
    private val onEventItemClicked: (EventModel) -> Unit
) : RecyclerView.Adapter<EventsAdapter.EventViewHolder>() {

    private var data: List<EventModel> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = EventViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_event,
            parent,
            false
        )
    )

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int = data.size

    // Keeps the given list itself rather than a copy and redraws every row, since no per-item
    // changes are worked out.
    fun setData(events: List<EventModel>) {
        data = events
        notifyDataSetChanged()
    }

    inner class EventViewHolder(override val containerView: View) :
        BaseViewHolder(containerView) {

        override fun <T : Any> bind(item: T) {
            // Items of any other type are ignored, so the row keeps whatever it showed before.
            if (item is EventModel) {
                containerView.imageEvent.loadImage(
                    containerView.context,
                    item.photo,
                    ContextCompat.getDrawable(containerView.context, R.drawable.ic_placeholder_events)
                )
                containerView.titleEvent.text = item.name
                // Date and description share one text line, joined by a single space.
                val descriptionEvent = item.date + " " + item.description

                containerView.descriptionEvent.text = descriptionEvent
                // Set again on every bind so a recycled row reports the item it shows now, not the
                // one it was first bound to.
                containerView.setOnClickListener {
                    onEventItemClicked(item)
                }
            }
        }
    }
}
