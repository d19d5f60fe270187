/*
 * Shows a profile's merch as a two-column grid, with the first item across the full row. Setup
 * waits for the profile from the activity-shared view model. When it arrives, the fragment's own
 * view model is initialised and the list, add button and observers are configured for a public or
 * private profile. The merch outcome then drives the loading, empty and list states. Tapping an
 * item opens an image zoom screen with a shared-element transition.
 */
package com.briverix.theglorioussons.ui.main.collection.merch

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.ui.GridSpaceItemDecoration
import com.briverix.theglorioussons.util.ui.GridSpaceType
import kotlinx.android.synthetic.main.fragment_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class MerchFragment : BaseFragment<MerchViewModel>(MerchViewModel::class) {

    companion object {
        private const val SPAN_COUNT_MERCH_LIST = 2
        private const val SPAN_ITEM_MERCH = 1

        fun newInstance() = MerchFragment()
    }

    /**
     * Scoped to the host activity through Koin's sharedViewModel, so the profile comes from the
     * activity rather than from this fragment.
     */
    private val activityViewModel: ContentDetailsViewModel by sharedViewModel()
    /**
     * Assigned only in init after a profile arrives, which is why the merch observer checks
     * isInitialized before using it.
     */
    private lateinit var merchAdapter: MerchAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing else is set up here; the rest of the UI waits until observeProfileLiveData
        // receives a profile.
        activityViewModel.onProvideProfile()

        observeProfileLiveData()
    }

    /**
     * The adapter is built before the observers are registered, so a Success outcome normally
     * finds merchAdapter ready.
     */
    private fun init(isPublicProfile: Boolean) {
        initMerchAdapter(isPublicProfile)
        initAddContentButton(isPublicProfile)
        initEmptyLayoutView()
        initObservers()
    }

    private fun initMerchAdapter(isPublicProfile: Boolean) {
        merchAdapter = MerchAdapter { bitmap, image, imageView ->
            onMerchItemClicked(bitmap, image, imageView)
        }

        if (isPublicProfile) {
            merchAdapter.setProfileType(ProfileType.PUBLIC)
        } else {
            // Deferred with post so that buttonAddContent has been measured, since its height is 0
            // before layout. For example, a 48px button with a 16px bottom margin gives 64px of
            // bottom padding.
            listRecyclerView.post {
                listRecyclerView.setPadding(
                    /* left = */ 0,
                    /* top = */ 0,
                    /* right = */ 0,
                    /* bottom = */ buttonAddContent.height +
                        ((buttonAddContent.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
                )
                // Lets rows scroll through the padded area, so the last row can still be scrolled
                // clear of the add button.
                listRecyclerView.clipToPadding = false
            }

            merchAdapter.setProfileType(ProfileType.PRIVATE)
        }

        val offset = resources.getDimensionPixelSize(R.dimen.margin_6)
        listRecyclerView.addItemDecoration(
            GridSpaceItemDecoration(
                offset,
                GridSpaceType.MERCH
            )
        )
        // With 2 spans, position 0 takes both spans and every other item takes one. Positions 1
        // and 2 therefore share the second row.
        listRecyclerView.layoutManager = GridLayoutManager(context, SPAN_COUNT_MERCH_LIST).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // The first item spans the full row
                override fun getSpanSize(position: Int) = if (position == 0) SPAN_COUNT_MERCH_LIST else SPAN_ITEM_MERCH
            }
        }
        (listRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The adapter is attached last, after the layout manager and decoration are in place.
        listRecyclerView.adapter = merchAdapter
    }

    private fun initAddContentButton(isPublicProfile: Boolean) {
        if (isPublicProfile) {
            buttonAddContent.isVisible = false
        } else {
            buttonAddContent.isVisible = true
            buttonAddContent.text = getString(R.string.add_merch)
            // The scanner is started from the activity, not the fragment, so the activity receives
            // the REQUEST_CODE_ADD_MERCH result.
            buttonAddContent.setOnClickListener {
                activity?.let {
                    it.startActivityForResult(
                        QRScannerActivity.getStartIntent(it, true),
                        ContentDetailsActivity.REQUEST_CODE_ADD_MERCH
                    )
                }
            }
        }
    }

    private fun initEmptyLayoutView() {
        listEmptyLayoutView.isVisible = false
        listEmptyLayoutView.setMessage(R.string.message_empty_merch)
        listEmptyLayoutView.setImageVisibility(ViewVisibility.GONE)
    }

    private fun initObservers() {
        observeAreMerchSynchronizedLiveData()
        observeMerchLiveData()
    }

    private fun onMerchItemClicked(bitmap: Bitmap, image: String, view: ImageView) {
        // The zoom screen opens only when the tapped view has a transition name; otherwise the
        // click does nothing. The bitmap is cached to a URI and passed along with the image
        // string.
        activity?.let {activity ->
            ViewCompat.getTransitionName(view)?.let {transitionName ->
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    view,
                    transitionName
                ).toBundle()
                val uri = ImageZoomActivity.cacheBitmap(activity, bitmap)
                startActivity(
                    ImageZoomActivity.getStartIntent(activity, image, uri),
                    options
                )
            }
        }
    }

    private fun onShowEmptyLayout() {
        // isInvisible keeps the list's layout space, while the empty view becomes visible.
        listRecyclerView.isInvisible = true
        listEmptyLayoutView.isVisible = true
    }

    private fun onShowMerch() {
        listEmptyLayoutView.isInvisible = true
        listRecyclerView.isVisible = true
    }

    private fun observeProfileLiveData() {
        activityViewModel.profileLiveData.observeNonNull(viewLifecycleOwner) { profileModel ->
            viewModel.onInit(profileModel)

            // A null isPublicProfile is treated as a private profile, which shows the add button
            // and the bottom padding.
            init(profileModel.isPublicProfile ?: false)
        }
    }

    private fun observeAreMerchSynchronizedLiveData() {
        viewModel.areMerchSynchronizedLiveData.observeNonNull(viewLifecycleOwner) { areMerchSynchronized ->
            if (areMerchSynchronized) {
                viewModel.onRefreshMerchCache()
            }
        }
    }

    private fun observeMerchLiveData() {
        viewModel.merchLiveData.observeNonNull(viewLifecycleOwner) {
            // contentIfNotHandled yields the outcome only once, so an already handled event does
            // nothing here.
            it.contentIfNotHandled?.let { outcome ->
                when (outcome) {
                    is Outcome.Progress -> {
                        listLoadingLayoutView.setVisibility(ViewVisibility.VISIBLE)
                    }
                    is Outcome.Success -> {
                        listLoadingLayoutView.setVisibility(ViewVisibility.GONE)

                        // An empty list, or a result arriving before the adapter exists, shows the
                        // empty layout instead of the grid.
                        if (outcome.data.isEmpty() || !::merchAdapter.isInitialized) {
                            onShowEmptyLayout()
                        } else {
                            onShowMerch()

                            merchAdapter.setData(outcome.data)
                        }
                    }
                    else -> {
                        // Any other Outcome only hides the loader, leaving the list or empty view
                        // as it was.
                        listLoadingLayoutView.setVisibility(ViewVisibility.GONE)
                    }
                }
            }
        }
    }

}
