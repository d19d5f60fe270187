/*
 * Shows media items in a two-column grid and keeps it in step with MediaViewModel. A bottom
 * padding passed through newInstance is applied to the list when the view is created. Controllers
 * taken from the host activity, the adapter and both observers are then set up. Each resume asks
 * the view model for media. Outcome events then switch the loading layout or fill the adapter, and
 * a true synchronization event from the repository asks for media again. Tapping an item opens the
 * player through the activity, while the adapter's second callback hands a model to the view model
 * for updating.
 */
package com.briverix.theglorioussons.ui.main.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.main.MainActivityController
import com.briverix.theglorioussons.ui.main.media.list.MediaAdapter
import com.briverix.theglorioussons.util.convertDpToPixel
import com.briverix.theglorioussons.util.getScreenWidth
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.ui.GridSpaceItemDecoration
import com.briverix.theglorioussons.util.ui.GridSpaceType
import com.google.firebase.storage.FirebaseStorage

class MediaFragment : BaseFragment<MediaViewModel>(MediaViewModel::class) {

    companion object {
        private const val MEDIA_COLUMNS_SPAN_COUNT = 2
        private const val MEDIA_RECYCLER_VIEW_PADDING_BOTTOM = "MEDIA_RECYCLER_VIEW_PADDING_BOTTOM"

        /**
         * The padding is stored in the arguments bundle, which Android keeps when it recreates the
         * fragment, so the value is not lost.
         */
        fun newInstance(paddingBottom: Int): MediaFragment {
            val mediaFragment = MediaFragment()
            val params = Bundle()
            params.putInt(MEDIA_RECYCLER_VIEW_PADDING_BOTTOM, paddingBottom)
            mediaFragment.arguments = params
            return mediaFragment
        }
    }

    private var mediaAdapter: MediaAdapter? = null
    private var mainViewController: MainActivityController.View? = null
    private var mainNavigationController: MainActivityController.Navigation? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the list keeps the padding from the layout.
        val bundle = arguments
        if (bundle != null) {
            val paddingBottom = bundle.getInt(MEDIA_RECYCLER_VIEW_PADDING_BOTTOM)
            view.findViewById<RecyclerView>(R.id.mediaRecyclerView).setPadding(
                0,
                0,
                0,
                paddingBottom
            )
        }
        // initAdapter runs before the observers, so a Success that is handled has an adapter to
        // fill; otherwise the mediaAdapter?. call skips it.
        initControllers()
        initAdapter()
        observeViewModelLiveData()
        observeIsMediaSynchronizedLiveData()
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads, including a return from the player, so the list reflects changes
        // made elsewhere.
        viewModel.getMedia()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter goes with its view, so initAdapter sets a new one up on a view created
        // again.
        mediaAdapter = null
    }

    private fun initControllers() {
        // The safe casts leave a controller null when the activity does not implement it, and the
        // click callback then does nothing.
        activity?.let {
            mainNavigationController = it as? MainActivityController.Navigation
            mainViewController = it as? MainActivityController.View
        }
    }

    private fun initAdapter() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView)
        // The grid decoration is added only together with a new adapter, so decorations do not
        // pile up on the same RecyclerView.
        if (mediaAdapter == null) {
            val itemDecoration = GridSpaceItemDecoration(
                recyclerView.resources.getDimensionPixelSize(R.dimen.margin_6),
                GridSpaceType.MEDIA
            )
            recyclerView.addItemDecoration(itemDecoration)
            val firebaseStorage = FirebaseStorage.getInstance()
            val reference = firebaseStorage.reference
            mediaAdapter = MediaAdapter(
                reference,
                {
                    // Opening the player also asks the activity to show its live button.
                    mainNavigationController?.openMediaPlayer(it, false)
                    mainViewController?.showLiveButton(true)
                },
                {
                    // Item changes from the adapter go to the view model, which passes them to the
                    // repository.
                    viewModel.updateModel(it)
                }
            )
            recyclerView.layoutManager =
                GridLayoutManager(recyclerView.context, MEDIA_COLUMNS_SPAN_COUNT)
            recyclerView.adapter = mediaAdapter
        }
    }

    private fun observeViewModelLiveData() {
        observeNonNull(viewModel.mediaLiveData, this) { event ->
            event.contentIfNotHandled?.let {
                when(it) {
                    is Outcome.Progress -> {
                        loading(it.loading)
                    }
                    is Outcome.Success -> {
                        (activity as? AppCompatActivity)?.let { activity ->
                            mediaAdapter?.updateMedia(
                                it.data,
                                activity.getScreenWidth() - (context?.let { context -> convertDpToPixel(context, 40f) } ?: 0f).toInt()
                            )
                        }
                        // Success also ends the loading state, because the view model does not
                        // send a separate loading(false) after data.
                        loading(false)
                    }
                    is Outcome.Failure -> {
                        /**
                         * No-op.
                         */
                    }
                }
            }
        }
    }

    private fun observeIsMediaSynchronizedLiveData() {
        observeNonNull(viewModel.isMediaSynchronizedLiveData, this) { event ->
            if (event.contentIfNotHandled == true) {
                viewModel.getMedia()
            }
        }
    }

    /**
     * The list and the loading layout are never visible at the same time; each call shows one and
     * hides the other.
     */
    private fun loading(isLoading: Boolean) {
        if (isLoading) {
            requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).visibility = View.GONE
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).visibility = View.VISIBLE
        }
    }
}
