/*
 * Lists events: on each resume it asks its view model to fetch events, and an observer tied to the
 * view lifecycle switches between a loading layout, an empty layout and the list. Setup runs in
 * onViewCreated, where the empty layout is configured and the adapter, layout manager and bottom
 * padding are attached before the observer starts, so the first delivered result already finds an
 * adapter. Tapping a row asks the hosting activity to open that event's details. The helpers reach
 * views through view!!, so they only work while the fragment's view exists.
 */
package com.briverix.theglorioussons.ui.main.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.main.MainActivityController
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.fragment_events.view.*

class EventsFragment : BaseFragment<EventsViewModel>(EventsViewModel::class) {

    companion object {
        private const val ARGUMENT_LIST_PADDING_BOTTOM =
            "om.blackbox.theglorioussons.ui.main.event.EventsFragment.ARGUMENT_LIST_PADDING_BOTTOM"


        /**
         * The bottom padding goes into the arguments, in pixels as setPadding takes it, so it
         * survives the fragment being recreated.
         */
        fun newInstance(
            paddingBottom: Int
        ) = EventsFragment().apply {
            arguments = bundleOf(
                ARGUMENT_LIST_PADDING_BOTTOM to paddingBottom
            )
        }
    }

    private lateinit var adapter: EventsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_events, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        initObservers()
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than once at creation reloads the list each time the screen returns
        // to the foreground.
        viewModel.onProvideEvents()
    }

    private fun init() {
        initEmptyLayout()
        initAdapter()
    }

    private fun initObservers() {
        observeEventsLiveData()
    }

    private fun initEmptyLayout() {
        view!!.viewEmptyLayoutEvents.setMessage(R.string.message_empty_events)
        view!!.viewEmptyLayoutEvents.setImage(R.drawable.ic_placeholder_events)
        view!!.viewEmptyLayoutEvents.setImageVisibility(ViewVisibility.VISIBLE)
    }

    private fun initAdapter() {
        // If the host activity does not implement the navigation interface, a tap does nothing.
        adapter = EventsAdapter(
            onEventItemClicked = { eventModel ->
                (activity as? MainActivityController.Navigation)?.navigateToEventDetails(
                    eventModel = eventModel
                )
            }
        )
        // Falls back to 0 when there are no arguments, and getInt also gives 0 when the key is
        // missing. For example newInstance(56) leaves 56 px below the last row, while the other
        // three sides are forced to 0.
        val paddingBottom = arguments?.getInt(ARGUMENT_LIST_PADDING_BOTTOM) ?: 0
        view!!.recyclerViewEvents.setPadding(
            0,
            0,
            0,
            paddingBottom
        )
        view!!.recyclerViewEvents.layoutManager = LinearLayoutManager(context)
        view!!.recyclerViewEvents.adapter = adapter
    }

    private fun showEmpty(isEmpty: Boolean) {
        if (isEmpty) {
            view!!.viewEmptyLayoutEvents.visibility = View.VISIBLE
            view!!.recyclerViewEvents.visibility = View.GONE
        } else {
            view!!.viewEmptyLayoutEvents.visibility = View.GONE
            view!!.recyclerViewEvents.visibility = View.VISIBLE
        }
    }

    private fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            view!!.viewLoadingLayoutEvents.visibility = View.VISIBLE
            view!!.recyclerViewEvents.visibility = View.GONE
        } else {
            view!!.viewLoadingLayoutEvents.visibility = View.GONE
            view!!.recyclerViewEvents.visibility = View.VISIBLE
        }
    }

    private fun observeEventsLiveData() {
        viewModel.eventsLiveData.observeNonNull(viewLifecycleOwner) {
            val eventContent = it.contentIfNotHandled
            if (eventContent != null) {
                // Any outcome other than progress or success leaves the views as they are.
                when (eventContent) {
                    is Outcome.Progress -> showLoading(true)
                    is Outcome.Success -> {
                        val list = eventContent.data
                        // Loading ends first, so showEmpty has the last word on the list's
                        // visibility.
                        showLoading(false)
                        // An empty result only hides the list; setData is skipped, so the adapter
                        // still holds the previous rows.
                        if (list.isNullOrEmpty()) {
                            showEmpty(true)
                        } else {
                            showEmpty(false)
                            adapter.setData(list)
                        }
                    }
                    else -> {
                        // no - op
                    }
                }
            }
        }
    }
}
