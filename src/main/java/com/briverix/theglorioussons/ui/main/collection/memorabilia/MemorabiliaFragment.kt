/*
 * Shows a profile's memorabilia as a two-column grid, driven by two live data streams. The profile
 * comes from the view model shared with the host activity. Each profile it receives sets up this
 * fragment's view model, the adapter, the add button and the empty layout, and public profiles get
 * a view-only setup. The memorabilia stream then switches between the loading, empty and list
 * views. Item clicks and the add button reach the activity only if it implements the Memorabilia
 * contract.
 */
package com.briverix.theglorioussons.ui.main.collection.memorabilia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.detail.ContentDetailsContract
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.ui.GridSpaceItemDecoration
import com.briverix.theglorioussons.util.ui.GridSpaceType
import kotlinx.android.synthetic.main.fragment_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class MemorabiliaFragment : BaseFragment<MemorabiliaViewModel>(MemorabiliaViewModel::class) {

  /**
   * Assigned only once a profile arrives, so code that runs earlier must check isInitialized.
   */
  lateinit var memorabiliaAdapter : MemorabiliaAdapter

  private var profileId: String? = null

  private val activityViewModel by sharedViewModel<ContentDetailsViewModel>()

  /**
   * Becomes null if the host activity does not implement the contract, and then clicks and the add
   * button do nothing.
   */
  private val memorabiliaContract by lazy { activity as? ContentDetailsContract.Memorabilia }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Asks the shared view model to publish the profile, which the observer below receives once it
    // is attached.
    activityViewModel.onProvideProfile()

    observeProfileLiveData()
    observeMemorabiliaLiveData()
  }

  override fun onResume() {
    super.onResume()

    // Runs on every resume, so the list is refreshed after returning from another screen, such as
    // adding an item.
    viewModel.onRefreshMemorabiliaCache()
  }

  private fun init(isPublicProfile: Boolean) {
    initMemorabiliaAdapter(isPublicProfile)
    initAddContentButton(isPublicProfile)
    initEmptyLayoutView()
  }

  private fun initMemorabiliaAdapter(isPublicProfile: Boolean) {
    memorabiliaAdapter = MemorabiliaAdapter { memorabilia, imageView ->
      onMemorabiliaItemClicked(memorabilia, imageView)
    }

    if (isPublicProfile) {
      memorabiliaAdapter.setProfileType(ProfileType.PUBLIC)
    } else {
      // Keep the last items visible above the floating add button
      listRecyclerView.post {
        // For example, a 48px button with a 16px bottom margin gives 64px of padding.
        val bottomPadding = buttonAddContent.height + ((buttonAddContent.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
        listRecyclerView.setPadding(0, 0, 0, bottomPadding)
        listRecyclerView.clipToPadding = false
      }
      memorabiliaAdapter.setProfileType(ProfileType.PRIVATE)
    }

    listRecyclerView.addItemDecoration(GridSpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_6), GridSpaceType.MEMORABILIA))
    // Position 0 spans both columns and every other item takes one of the two columns.
    listRecyclerView.layoutManager = GridLayoutManager(context, SPAN_COUNT_MEMORABILIA_LIST).apply {
      spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
          return if (position == 0) {
            SPAN_COUNT_MEMORABILIA_LIST
          } else {
            SPAN_ITEM_MEMORABILIA
          }
        }
      }
    }
    (listRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    listRecyclerView.adapter = memorabiliaAdapter
  }

  private fun initAddContentButton(isPublicProfile: Boolean) {
    if (isPublicProfile) {
      buttonAddContent.visibility = View.GONE
    } else {
      buttonAddContent.apply {
        visibility = View.VISIBLE
        text = getString(R.string.add_memorabilia)
        setOnClickListener { memorabiliaContract?.onAddMemorabiliaClicked() }
      }
    }
  }

  private fun initEmptyLayoutView() {
    listEmptyLayoutView.visibility = View.GONE
    listEmptyLayoutView.setMessage(R.string.message_empty_memorabilia)
    listEmptyLayoutView.setImageVisibility(ViewVisibility.GONE)
  }

  private fun onMemorabiliaItemClicked(memorabilia: MemorabiliaModel, imageView: ImageView) {
    memorabiliaContract?.onMemorabiliaClicked(memorabilia, imageView)
  }

  private fun onShowEmptyLayout() {
    listRecyclerView.visibility = View.INVISIBLE
    listEmptyLayoutView.visibility = View.VISIBLE
  }

  private fun onShowMemorabilia() {
    listEmptyLayoutView.visibility = View.INVISIBLE
    listRecyclerView.visibility = View.VISIBLE
  }

  private fun observeProfileLiveData() {
    activityViewModel.profileLiveData.observeNonNull(viewLifecycleOwner) {
      // A missing flag is treated as a private profile, which can be edited.
      val isPublicProfile = it.isPublicProfile ?: false

      if (isPublicProfile) {
        profileId = it.id
      }

      // The view model is set up before the views, so it knows the profile before any list data is
      // shown.
      viewModel.onInit(it)

      init(isPublicProfile)
    }
  }

  private fun observeMemorabiliaLiveData() {
    viewModel.memorabiliaLiveData.observeNonNull(viewLifecycleOwner) {
      // The content is null once this event has been handled, so an event delivered again is
      // ignored.
      when (val pageOutcome = it.contentIfNotHandled) {
        null -> Unit
        is Outcome.Progress -> listLoadingLayoutView.setVisibility(ViewVisibility.VISIBLE)
        is Outcome.Success -> {
          val memorabiliaList = pageOutcome.data

          listLoadingLayoutView.setVisibility(ViewVisibility.GONE)

          // Data that arrives before a profile has built the adapter shows the empty layout
          // instead of the list.
          if (memorabiliaList.isEmpty() || !::memorabiliaAdapter.isInitialized) {
            onShowEmptyLayout()
            return@observeNonNull
          }

          onShowMemorabilia()
          memorabiliaAdapter.setData(memorabiliaList)
        }
        else -> listLoadingLayoutView.setVisibility(ViewVisibility.GONE)
      }
    }
  }

  companion object {

    /**
     * The number of grid columns, and also the span of the full-width first item.
     */
    private const val SPAN_COUNT_MEMORABILIA_LIST = 2

    private const val SPAN_ITEM_MEMORABILIA = 1

    fun newInstance() = MemorabiliaFragment()
  }
}
