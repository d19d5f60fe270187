/*
 * Shows the concerts of a profile that comes from the hosting activity's shared view model, with
 * an add button only for a private profile. When the view is created, the fragment asks the shared
 * view model for the profile and waits. Each time the profile arrives, it initialises its own view
 * model and then sets up the adapter, the button, the empty layout and the concert observers.
 * Concert outcomes then switch between the loading view, the empty layout and the list, and a
 * synchronised flag triggers a cache refresh.
 */
package com.briverix.theglorioussons.ui.main.collection.concert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.ui.selection.concert.ConcertSelectionActivity
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.fragment_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ConcertsFragment : BaseFragment<ConcertsViewModel>(ConcertsViewModel::class) {
    /**
     * Scoped to the hosting activity rather than to this fragment, so the profile is read from the
     * activity's instance.
     */
    private val activityViewModel by sharedViewModel<ContentDetailsViewModel>(from = { activity as ViewModelStoreOwner })

    /**
     * Assigned only after the profile arrives, which is why the success branch checks
     * isInitialized before using it.
     */
    private lateinit var concertsAdapter: ConcertsAdapter

    companion object {
        fun newInstance() = ConcertsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only requests the profile; all list setup waits for profileLiveData to emit.
        activityViewModel.onProvideProfile()

        observeProfileLiveData()
    }

    //
    //
    // INITS
    //
    //

    private fun init(isPublicProfile: Boolean) {
        initConcertsAdapter(isPublicProfile)
        initAddContentButton(isPublicProfile)
        initEmptyLayoutView()

        initObservers()
    }

    private fun initConcertsAdapter(isPublicProfile: Boolean) {
        concertsAdapter = ConcertsAdapter()

        // Public profiles get no add button, so only the private branch reserves space below the
        // list.
        if (isPublicProfile) {
            concertsAdapter.setProfileType(profileType = ProfileType.PUBLIC)
        } else {
            // Keep the last items scrollable above the floating add button
            listRecyclerView.post {
                listRecyclerView.setPadding(0, 0, 0,
                    buttonAddContent.height + ((buttonAddContent.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0))

                // Lets items scroll through the padded area instead of being cut off at its edge.
                listRecyclerView.clipToPadding = false
            }

            concertsAdapter.setProfileType(profileType = ProfileType.PRIVATE)
        }

        listRecyclerView.layoutManager = LinearLayoutManager(context)
        listRecyclerView.adapter = concertsAdapter
    }

    private fun initAddContentButton(isPublicProfile: Boolean) {
        if (isPublicProfile) {
            buttonAddContent.visibility = View.GONE
        } else {
            buttonAddContent.visibility = View.VISIBLE
            buttonAddContent.text = getString(R.string.add_concert)

            buttonAddContent.setOnClickListener { onAddConcertClicked() }
        }
    }

    private fun initEmptyLayoutView() {
        // Hidden at first; it is shown only by a successful outcome.
        listEmptyLayoutView.visibility = View.GONE
        listEmptyLayoutView.setMessage(R.string.description_concerts)
        listEmptyLayoutView.setImageVisibility(ViewVisibility.GONE)
    }

    private fun initObservers() {
        observeAreConcertsSynchronizedLiveData()
        observeConcertsLiveData()
    }

    //
    //
    // EVENT HANDLERS
    //
    //

    private fun onAddConcertClicked() {
        // Started from the activity, so the result is delivered to the activity under this request
        // code, not to the fragment.
        activity?.run { startActivityForResult(ConcertSelectionActivity.getStartIntent(this), ContentDetailsActivity.REQUEST_CODE_ADD_CONCERT) }
    }

    //
    //
    // UTIL
    //
    //

    private fun onShowEmptyLayout() {
        listRecyclerView.visibility = View.INVISIBLE
        listEmptyLayoutView.visibility = View.VISIBLE
    }

    private fun onShowConcerts() {
        listEmptyLayoutView.visibility = View.INVISIBLE
        listRecyclerView.visibility = View.VISIBLE
    }

    //
    //
    // LIVE DATA OBSERVERS
    //
    //

    private fun observeProfileLiveData() {
        activityViewModel.profileLiveData.observeNonNull(viewLifecycleOwner) { profile ->
            viewModel.onInit(profile)

            // A missing flag is treated as a private profile, which shows the add button.
            init(isPublicProfile = profile.isPublicProfile ?: false)
        }
    }

    private fun observeAreConcertsSynchronizedLiveData() {
        // Only a true value refreshes the cache; false is ignored.
        viewModel.areConcertsSynchronizedLiveData.observeNonNull(viewLifecycleOwner) { areConcertsSynchronized ->
            if (areConcertsSynchronized) viewModel.onRefreshConcertsCache()
        }
    }

    private fun observeConcertsLiveData() {
        viewModel.concertsLiveData.observeNonNull(viewLifecycleOwner) { concertsOutcomeEvent ->
            concertsOutcomeEvent.contentIfNotHandled?.run {
                when (this) {
                    is Outcome.Progress -> listLoadingLayoutView.setVisibility(ViewVisibility.VISIBLE)
                    is Outcome.Success -> {
                        val concerts = data
                        listLoadingLayoutView.setVisibility(ViewVisibility.GONE)

                        // An empty list shows the empty layout. So does a missing adapter, since
                        // there is nothing to bind the data to.
                        if (concerts.isEmpty() || !this@ConcertsFragment::concertsAdapter.isInitialized) onShowEmptyLayout()
                        else {
                            onShowConcerts()

                            concertsAdapter.setData(data = concerts)
                        }
                    }
                    else -> listLoadingLayoutView.setVisibility(ViewVisibility.GONE)
                }
            }
        }
    }
}
