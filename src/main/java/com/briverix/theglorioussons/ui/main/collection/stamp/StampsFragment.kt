/*
 * Shows a profile's stamps in a grid, with a loading view and an empty-state message. Nothing is
 * set up until the activity-scoped ContentDetailsViewModel emits a profile; each emitted profile
 * is passed to this fragment's view model, and then the controller, adapter, grid, empty layout
 * and observers are built. Stamp outcomes from the view model switch between the loading view, the
 * empty layout and the list. A tapped stamp goes through the view model and comes back as a
 * details event, which the host activity opens.
 */
package com.briverix.theglorioussons.ui.main.collection.stamp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.ui.main.ContentController
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.fragment_list.*
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

/**
 * Fragment that renders the stamps of a profile.
 */
class StampsFragment : BaseFragment<StampsViewModel>(StampsViewModel::class) {

  /**
   * The grid has three columns, and a normal stamp takes up one of them.
   */
  companion object {

    private const val SPAN_COUNT_STAMPS_LIST = 3
    private const val SPAN_ITEM_STAMP = 1

    /**
     * Returns a new instance of the fragment.
     */
    fun newInstance(): StampsFragment {
      return StampsFragment()
    }
  }

  private val activityViewModel: ContentDetailsViewModel by lazy {
    // The view model comes from the host activity's store, so the activity and this fragment share
    // the same profile data.
    getSharedViewModel(ContentDetailsViewModel::class, from = { activity as ViewModelStoreOwner })
  }

  private lateinit var contentController: ContentController
  private lateinit var stampsAdapter: StampsAdapter

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Asks the shared view model for the profile; all further setup waits until
    // observeProfileLiveData receives it.
    activityViewModel.onProvideProfile()

    observeProfileLiveData()
  }

  /**
   * Order matters: the adapter and contentController must exist before the observers that use them
   * are registered.
   */
  private fun init(isPublicProfile: Boolean) {
    initControllers()
    initStampsAdapter(isPublicProfile = isPublicProfile)
    initEmptyLayoutView()
    initObservers()
  }

  private fun initControllers() {
    // The `as` cast throws ClassCastException if the host activity does not implement
    // ContentController.
    contentController = activity as ContentController
  }

  private fun initStampsAdapter(isPublicProfile: Boolean) {
    stampsAdapter = StampsAdapter(::onStampItemClicked).apply {
      setProfileType(if (isPublicProfile) ProfileType.PUBLIC else ProfileType.PRIVATE)
    }

    listRecyclerView.layoutManager = GridLayoutManager(context, SPAN_COUNT_STAMPS_LIST).apply {
      // The first item spans the whole row
      spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // Position 0 takes all 3 spans, so it fills the first row; positions 1 to 3 then share the
        // second row, 4 to 6 the third, and so on.
        override fun getSpanSize(position: Int): Int {
          return when (position) {
            0 -> SPAN_COUNT_STAMPS_LIST
            else -> SPAN_ITEM_STAMP
          }
        }
      }
    }

    listRecyclerView.adapter = stampsAdapter
  }

  private fun initEmptyLayoutView() {
    // isVisible = false sets GONE, so the empty layout takes no space until onShowEmptyLayout
    // shows it.
    listEmptyLayoutView.isVisible = false
    listEmptyLayoutView.setMessage(R.string.message_empty_stamps)
    listEmptyLayoutView.setImageVisibility(ViewVisibility.GONE)
  }

  private fun initObservers() {
    observeAreStampsSynchronizedLiveData()
    observeStampsLiveData()
    observeOnStampClickedLiveData()
  }

  private fun onStampItemClicked(stampId: String) {
    viewModel.onStampClicked(stampId)
  }

  private fun onShowEmptyLayout() {
    // isInvisible keeps the list's layout space while it is hidden, unlike GONE.
    listRecyclerView.isInvisible = true
    listEmptyLayoutView.isVisible = true
  }

  private fun onShowStamps() {
    listEmptyLayoutView.isInvisible = true
    listRecyclerView.isVisible = true
  }

  private fun observeProfileLiveData() {
    activityViewModel.getProfileLiveData().observeNonNull(viewLifecycleOwner) { profileModel ->
      viewModel.onInit(profileModel = profileModel)
      // A null isPublicProfile is treated as a private profile.
      init(isPublicProfile = profileModel.isPublicProfile ?: false)
    }
  }

  private fun observeAreStampsSynchronizedLiveData() {
    viewModel.areStampsSynchronizedLiveData.observeNonNull(viewLifecycleOwner) { areSynchronized ->
      if (areSynchronized) {
        // The stamps cache is refreshed only when synchronization reports true; false is ignored.
        viewModel.onRefreshStampsCache()
      }
    }
  }

  private fun observeStampsLiveData() {
    viewModel.stampsLiveData.observeNonNull(viewLifecycleOwner) { event ->
      event.contentIfNotHandled?.let { outcome ->
        when (outcome) {
          is Outcome.Progress -> listLoadingLayoutView.setVisibility(ViewVisibility.VISIBLE)
          is Outcome.Success -> {
            val data = outcome.data

            listLoadingLayoutView.setVisibility(ViewVisibility.GONE)
            // If a result arrives before init has created the adapter, the empty layout is shown
            // instead of the data.
            if (data.isEmpty() || !::stampsAdapter.isInitialized) {
              onShowEmptyLayout()
            } else {
              onShowStamps()
              stampsAdapter.setData(data)
            }
          }
          else -> listLoadingLayoutView.setVisibility(ViewVisibility.GONE)
        }
      }
    }
  }

  private fun observeOnStampClickedLiveData() {
    viewModel.onStampClickedLiveData.observeNonNull(viewLifecycleOwner) { event ->
      event.contentIfNotHandled?.let { stampDetailsModel ->
        contentController.openDetails(
          stampDetailsModel.stamp,
          if (stampDetailsModel.isPublicProfile) ViewVisibility.GONE else ViewVisibility.VISIBLE
        )
      }
    }
  }
}
