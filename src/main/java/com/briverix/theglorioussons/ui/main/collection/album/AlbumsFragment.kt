/*
 * Shows a profile's albums in a two-column grid inside the content details screen. The fragment
 * asks the shared activity view model for the profile and waits for it to arrive. Only then does
 * it pass the profile to its own view model and build the adapter, add button, empty view and
 * observers. Album outcomes from the view model drive the loading overlay and the list, and short
 * lists are padded with placeholder entries up to a fixed count. Tapping an album caches its
 * bitmap and opens a zoom screen with a shared-element transition, while adding an album is
 * launched through the host activity.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.core.view.marginBottom
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.selection.album.AlbumSelectionActivity
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.ui.GridSpaceItemDecoration
import com.briverix.theglorioussons.util.ui.GridSpaceType
import kotlinx.android.synthetic.main.fragment_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AlbumsFragment : BaseFragment<AlbumsViewModel>(AlbumsViewModel::class) {

    /**
     * Scoped to the host activity, so the profile is read from the same view model instance the
     * activity uses.
     */
    private val activityViewModel: ContentDetailsViewModel by sharedViewModel()

    /**
     * Assigned only in initAlbumsAdapter; the album observers that write to it are registered
     * after that call in init.
     */
    private lateinit var albumsAdapter: AlbumsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Triggers the profile load; everything else in the setup waits for the profileLiveData
        // observer registered next.
        activityViewModel.onProvideProfile()

        observeProfileLiveData()
    }

    /**
     * The adapter must be created before initObservers, because the albums observer hands its data
     * straight to albumsAdapter.
     */
    private fun init(isPublicProfile: Boolean) {
        initAlbumsAdapter(isPublicProfile)
        initAddContentButton(isPublicProfile)
        initEmptyLayoutView()
        initObservers()
    }

    private fun initAlbumsAdapter(isPublicProfile: Boolean) {
        albumsAdapter = AlbumsAdapter { bitmap, image, imageView ->
            onAlbumItemClicked(bitmap, image, imageView)
        }

        // Public profiles have no add button, so the list needs no extra bottom padding.
        if (isPublicProfile) {
            albumsAdapter.profileType = ProfileType.PUBLIC
        } else {
            // Keep the last items scrollable above the add button
            listRecyclerView.post {
                // Posted because the button's height is only known after layout; turning off
                // clipToPadding lets items scroll through the padded area.
                listRecyclerView.setPadding(0, 0, 0, buttonAddContent.height + buttonAddContent.marginBottom)
                listRecyclerView.clipToPadding = false
            }
            albumsAdapter.profileType = ProfileType.PRIVATE
        }
        val offset = resources.getDimensionPixelSize(R.dimen.margin_6)
        listRecyclerView.addItemDecoration(GridSpaceItemDecoration(offset, GridSpaceType.ALBUM))
        // Position 0 spans both columns and every later item takes one column, so with five items
        // the first fills a row and the rest pair up.
        listRecyclerView.layoutManager = GridLayoutManager(context, SPAN_COUNT_ALBUMS_LIST).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) SPAN_COUNT_ALBUMS_LIST else SPAN_ITEM_ALBUM
                }
            }
        }
        (listRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        listRecyclerView.adapter = albumsAdapter
    }

    private fun initAddContentButton(isPublicProfile: Boolean) {
        if (isPublicProfile) {
            buttonAddContent.visibility = View.GONE
        } else {
            buttonAddContent.apply {
                visibility = View.VISIBLE
                setText(getString(R.string.add_album))
                setOnClickListener {
                    onAddAlbumClicked()
                }
            }
        }
    }

    private fun initEmptyLayoutView() {
        listEmptyLayoutView.visibility = View.GONE
        listEmptyLayoutView.setMessage(R.string.message_empty_manage_albums)
        listEmptyLayoutView.setImageVisibility(ViewVisibility.GONE)
    }

    private fun initObservers() {
        observeAreAlbumsSynchronizedLiveData()
        observeAlbumsLiveData()
    }

    private fun onAddAlbumClicked() {
        // When the fragment is detached, activity is null and the click does nothing.
        activity?.let {
            // Started from the host activity, which receives the result
            it.startActivityForResult(AlbumSelectionActivity.getStartIntent(it), ContentDetailsActivity.REQUEST_CODE_ADD_ALBUM)
        }
    }

    private fun onAlbumItemClicked(bitmap: Bitmap, image: String, imageView: ImageView) {
        activity?.let {
            val sharedViewName = ViewCompat.getTransitionName(imageView)
            // Without a transition name on the tapped image, no zoom screen is opened.
            sharedViewName?.let { transitionName ->
                val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(it, imageView, transitionName)
                val optionsBundle = activityOptions.toBundle()
                // The bitmap is stored in a cache and only its Uri goes into the intent.
                val cacheUri = ImageZoomActivity.cacheBitmap(it, bitmap)
                startActivity(ImageZoomActivity.getStartIntent(it, image, cacheUri), optionsBundle)
            }
        }
    }

    private fun onShowAlbums() {
        listEmptyLayoutView.visibility = View.INVISIBLE
        listRecyclerView.visibility = View.VISIBLE
    }

    private fun observeProfileLiveData() {
        observeNonNull(activityViewModel.profileLiveData, viewLifecycleOwner) { profileModel ->
            viewModel.onInit(profileModel)

            // A missing flag is treated as private, which shows the add button and padding.
            val isPublicProfile = profileModel.isPublicProfile ?: false
            init(isPublicProfile)
        }
    }

    private fun observeAreAlbumsSynchronizedLiveData() {
        // A false value is ignored; only a true report makes the view model refresh its album
        // cache.
        observeNonNull(viewModel.areAlbumsSynchronizedLiveData, viewLifecycleOwner) { areSynchronized ->
            if (areSynchronized) {
                viewModel.onRefreshAlbumsCache()
            }
        }
    }

    private fun observeAlbumsLiveData() {
        // The outcome is handled only when contentIfNotHandled returns a value; otherwise the
        // event is skipped.
        observeNonNull(viewModel.albumsLiveData, viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { albumsOutcome ->
                when (albumsOutcome) {
                    is Outcome.Progress -> {
                        listLoadingLayoutView.setVisibility(ViewVisibility.VISIBLE)
                    }
                    is Outcome.Success -> {
                        val albums = albumsOutcome.data
                        listLoadingLayoutView.setVisibility(ViewVisibility.GONE)
                        onShowAlbums()
                        setAlbumsData(albums)
                    }
                    else -> {
                        // Any outcome other than progress or success only hides the loader and
                        // leaves the current list as it is.
                        listLoadingLayoutView.setVisibility(ViewVisibility.GONE)
                    }
                }
            }
        }
    }

    private fun setAlbumsData(albums: List<AlbumModel>) {
        // Pads the list to COUNT_ALBUM_PLACEHOLDERS, for example one real album gets three
        // placeholders appended after it. With four or more albums the difference is zero or
        // negative and the list is used unchanged.
        val numberMissingAlbums = COUNT_ALBUM_PLACEHOLDERS - albums.size
        if (numberMissingAlbums <= 0) {
            albumsAdapter.data = albums
        } else {
            val placeholderAlbums: MutableList<AlbumModel> = mutableListOf()
            placeholderAlbums.addAll(albums)
            placeholderAlbums.addAll(
                AlbumPlaceholderBuilder.getPlaceholderAlbums(numberMissingAlbums)
            )
            albumsAdapter.data = placeholderAlbums
        }
    }

    companion object {

        /**
         * Also the span of the first grid position, which fills a whole row.
         */
        private const val SPAN_COUNT_ALBUMS_LIST = 2
        private const val SPAN_ITEM_ALBUM = 1

        /**
         * Minimum number of grid entries shown, counting real albums and placeholders together.
         */
        private const val COUNT_ALBUM_PLACEHOLDERS = 4

        fun newInstance(): AlbumsFragment {
            return AlbumsFragment()
        }
    }
}
