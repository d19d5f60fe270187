/*
 * Lets the user choose albums: it loads them through AlbumSelectionViewModel and shows them in a
 * SelectionAdapter list. onViewCreated requests the albums and subscribes to three streams.
 * Single-album changes are pushed into the adapter, a sync signal reloads the whole list, and
 * profile-update progress drives the loading state and the closing of the screen. Tapping a row
 * toggles its selection in the view model, and tapping an album image opens ImageZoomActivity with
 * a shared-element transition. The back icon finishes with RESULT_CANCELED, while the text button
 * saves through updateProfile and later finishes with RESULT_OK.
 */
package com.briverix.theglorioussons.ui.selection.album

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.selection.BaseSelectionActivity
import com.briverix.theglorioussons.ui.selection.SelectionAdapter
import com.briverix.theglorioussons.ui.selection.SelectionType
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull

class AlbumSelectionActivity : BaseSelectionActivity<AlbumSelectionViewModel>(
    AlbumSelectionViewModel::class
) {

    companion object {
        /**
         * The flag travels as an intent extra and is read back in onCreate, where a missing extra
         * counts as false.
         */
        fun getStartIntent(activity: Activity, isOpenedFromMainScreen: Boolean = false): Intent {
            val intent = Intent(activity, AlbumSelectionActivity::class.java)
            intent.putExtra(
                EXTRA_IS_OPENED_FROM_MAIN_SCREEN,
                isOpenedFromMainScreen
            )
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe call makes this expression a nullable Boolean, so the field it is assigned to
        // must accept null.
        isOpenedFromMainScreen = intent?.getBooleanExtra(
            EXTRA_IS_OPENED_FROM_MAIN_SCREEN,
            false
        )
    }

    override fun onViewCreated() {

        // The list itself arrives through albumsLiveData, which observeItemsLiveData handles; the
        // calls below only attach the other observers.
        viewModel.getAlbums()
        observeAlbumLiveData()
        observeAlbumsSyncLiveData()
        observeUpdateProfileLiveData()
    }

    override fun setToolbarTitle() {
        val toolbar = findViewById<View>(R.id.activitySelectionToolbar)
        val textView = toolbar.findViewById<TextView>(R.id.toolbarTitle)
        textView.text = getString(R.string.manage_albums)
    }

    override fun setOnBackPressed() {
        val toolbar = findViewById<View>(R.id.activitySelectionToolbar)
        val ivBack = toolbar.findViewById<ImageView>(R.id.toolbarIcon)
        ivBack.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            close()
        }
    }

    override fun setOnTextButtonPressed() {
        val toolbar = findViewById<View>(R.id.activitySelectionToolbar)
        val textView = toolbar.findViewById<TextView>(R.id.toolbarTextButton)
        textView.setOnClickListener { viewModel.updateProfile() }
    }

    override fun initItemsList(items: List<BaseModel>) {
        val recyclerView = findViewById<RecyclerView>(R.id.itemsRecyclerView)
        // The adapter and layout manager are set up on the first call only, and later calls reuse
        // the same adapter.
        if (selectionAdapter == null) {
            selectionAdapter =
                    SelectionAdapter(SelectionType.ALBUMS, ::handleOnItemClicked, ::handleOnAlbumImageClicked)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = selectionAdapter
        }

        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // An empty list shows the empty-albums message and clears the adapter; otherwise the empty
        // layout is hidden and the items are handed to the adapter.
        if (items.isEmpty()) {
            super.showEmptyLayout(R.string.message_empty_manage_albums, null)
            selectionAdapter?.setEmpty()
        } else {
            super.hideEmptyLayout()
            selectionAdapter?.setData(items)
        }
    }

    override fun observeItemsLiveData() {
        viewModel.albumsLiveData.observeNonNull(this) {
            // Only Progress and Success are handled here; any other Outcome subtype falls through
            // the when and is ignored.
            it.contentIfNotHandled?.let { outcome ->
                when (outcome) {
                    is Outcome.Progress -> showLoading(outcome.loading)

                    is Outcome.Success -> {
                        val albumList = outcome.data
                        initItemsList(albumList)
                        showLoading(false)
                    }
                }
            }
        }
    }

    private fun handleOnAlbumImageClicked(
        bitmap: Bitmap,
        imageUrl: String,
        imageView: ImageView
    ) {
        val activity = this
        imageView.apply {
            // The transition name is used as the shared-element name, so an image view without one
            // makes the tap do nothing.
            ViewCompat.getTransitionName(this)?.let { sharedElement ->
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    this,
                    sharedElement
                ).toBundle()

                // The intent carries the value returned by cacheBitmap, not the bitmap itself.
                val picture = ImageZoomActivity.cacheBitmap(activity, bitmap)
                startActivity(ImageZoomActivity.getStartIntent(activity, imageUrl, picture), options)
            }
        }
    }

    override fun handleOnItemClicked(albumId: String) {
        viewModel.toggleAlbumSelection(albumId)
    }

    private fun observeAlbumsSyncLiveData() {
        // A true value reloads the full album list; false is ignored.
        viewModel.areAlbumsSynchronizedLiveData.observeNonNull(this) { areSynchronized ->
            if (areSynchronized) {
                viewModel.getAlbums()
            }
        }
    }

    private fun observeAlbumLiveData() {
        // One changed album updates its own row instead of reloading the whole list.
        viewModel.albumLiveData.observeNonNull(this) { item: AlbumModel ->
            selectionAdapter?.updateItem(item)
        }
    }

    private fun observeUpdateProfileLiveData() {
        // true only shows the loading state; every false value sends the tab-update broadcast and
        // schedules the close.
        viewModel.updateProfileLiveData.observeNonNull(this) { loading ->
            if (loading) showLoading(true)
            else {
                // Ask the tabs to refresh, then close after a short delay
                val intent = Intent(MainActivity.ACTION_UPDATE_TABS)
                intent.putExtra(MainActivity.EXTRA_UPDATE_TABS, true)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

                // The no-argument Handler uses the current thread's looper; LiveData observers run
                // on the main thread, so the close runs there after 1000 ms.
                Handler().postDelayed({
                    showLoading(false)
                    // RESULT_OK here, against RESULT_CANCELED from the back icon, tells the caller
                    // whether the selection was saved.
                    setResult(Activity.RESULT_OK)
                    close()
                }, 1000)

            }
        }
    }
}
