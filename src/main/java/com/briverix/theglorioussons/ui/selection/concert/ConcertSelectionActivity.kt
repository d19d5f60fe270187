/*
 * An Android screen that lists concerts for the user to toggle, narrows them by search text and
 * saves the choice to the profile. onViewCreated asks the view model for concerts and then
 * registers observers: the concerts LiveData rebuilds the whole list, the single-concert LiveData
 * refreshes one row after a toggle, and the sync LiveData reloads the list when it emits true. The
 * toolbar text button starts a profile update, and its LiveData shows loading on true. On false it
 * broadcasts a tab refresh to the main screen and closes with RESULT_OK. The back icon closes with
 * RESULT_CANCELED.
 */
package com.briverix.theglorioussons.ui.selection.concert

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.selection.BaseSelectionActivity
import com.briverix.theglorioussons.ui.selection.SelectionAdapter
import com.briverix.theglorioussons.ui.selection.SelectionType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.view.SearchBarView

class ConcertSelectionActivity : BaseSelectionActivity<ConcertSelectionViewModel>(ConcertSelectionViewModel::class) {

    companion object {
        /**
         * The flag is stored as an extra so the base class can tell where the screen was opened
         * from; callers that omit it get false.
         */
        fun getStartIntent(activity: Activity, isOpenedFromMainScreen: Boolean = false): Intent {
            val intent = Intent(activity, ConcertSelectionActivity::class.java)
            intent.putExtra(
                EXTRA_IS_OPENED_FROM_MAIN_SCREEN,
                isOpenedFromMainScreen
            )
            return intent
        }
    }

    override fun handleOnItemClicked(id: String) = selectConcert(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read after super.onCreate, and a missing extra yields false.
        super.isOpenedFromMainScreen = intent?.getBooleanExtra(
            EXTRA_IS_OPENED_FROM_MAIN_SCREEN,
            false
        )
    }

    override fun onViewCreated() {
        viewModel.getConcerts()

        observeConcertLiveData()
        observeConcertsSyncLiveData()
        setupSearchTextListeners()
        observeUpdateProfileLiveData()
    }

    override fun setToolbarTitle() {
        findViewById<View>(R.id.activitySelectionToolbar).findViewById<TextView>(R.id.toolbarTitle).text =
            getString(R.string.manage_concerts)
    }

    override fun setOnBackPressed() {
        findViewById<View>(R.id.activitySelectionToolbar).findViewById<ImageView>(R.id.toolbarIcon).setOnClickListener {
            setResult(RESULT_CANCELED)
            super.close()
        }
    }

    override fun setOnTextButtonPressed() {
        findViewById<View>(R.id.activitySelectionToolbar).findViewById<TextView>(R.id.toolbarTextButton).setOnClickListener {
            viewModel.updateProfile()
        }
    }

    override fun initItemsList(items: List<BaseModel>) {
        findViewById<RecyclerView>(R.id.itemsRecyclerView).let {
            // The adapter and layout manager are created only on the first call; later calls only
            // swap the adapter's data, so the same adapter instance keeps receiving updateItem
            // calls.
            if (selectionAdapter == null) {
                selectionAdapter = SelectionAdapter(SelectionType.CONCERTS, { id: String -> selectConcert(id) })
                it.layoutManager = LinearLayoutManager(it.context)
                it.adapter = selectionAdapter
            }
            (it.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        // An empty result shows the empty message and also clears the adapter, so rows from an
        // earlier search do not stay visible.
        if (items.isEmpty()) {
            super.showEmptyLayout(R.string.message_empty_manage_concerts, null)
            selectionAdapter?.setEmpty()
        } else {
            super.hideEmptyLayout()
            selectionAdapter?.setData(items)
        }
    }

    /**
     * Both the base-class click path and the adapter callback route through this method, so an
     * override changes both.
     */
    protected open fun selectConcert(concertId: String) = viewModel.toggleConcertSelection(concertId)

    /**
     * Observers
     */
    override fun observeItemsLiveData() {
        viewModel.getConcertsLiveData().observeNonNull(this) {
            // Only Progress and Success are matched; any other outcome, or content that yields
            // nothing, falls through and changes nothing.
            when(val outcome = it.contentIfNotHandled) {
                is Outcome.Progress -> showLoading(outcome.loading)
                is Outcome.Success -> {
                    initItemsList(outcome.data)
                    // The loading indicator is hidden only after the list has been rebuilt.
                    showLoading(false)
                }
            }
        }
    }

    private fun observeConcertsSyncLiveData() {
        viewModel.getAreConcertsSynchronizedLiveData().observeNonNull(this) {
            // A false emission is ignored, so the list reloads only once concerts report being
            // synchronized.
            if (it) viewModel.getConcerts()
        }
    }

    private fun observeConcertLiveData() {
        viewModel.getConcertLiveData().observeNonNull(this) {
            selectionAdapter?.updateItem(it)
        }
    }

    private fun setupSearchTextListeners() {
        findViewById<SearchBarView>(R.id.concertsSearchBarView).apply {
            visibility = View.VISIBLE

            setClearSearchIconClickListener {
                // The clear icon reloads the unfiltered concert list.
                viewModel.getConcerts()
            }

            addSearchTextChangedListener {
                // INVISIBLE rather than gone keeps the icon's space, so the search field does not
                // shift as text appears.
                if (it.isNotEmpty()) {
                    setClearSearchIconVisibility(ViewVisibility.VISIBLE)
                } else {
                    setClearSearchIconVisibility(ViewVisibility.INVISIBLE)
                }

                // Every text change, including one back to an empty string, requests a freshly
                // filtered list.
                viewModel.getFilteredConcerts(it)
            }
        }
    }

    private fun observeUpdateProfileLiveData() {
        viewModel.getUpdateProfileLiveData().observeNonNull(this) {
            if (it) {
                showLoading(true)
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(MainActivity.ACTION_UPDATE_TABS).apply {
                    putExtra(MainActivity.EXTRA_UPDATE_TABS, true)
                })

                // The no-argument Handler posts to the current thread's looper, here the main
                // thread. The result and close run 1000 ms after the broadcast.
                Handler().postDelayed({
                    showLoading(false)
                    setResult(Activity.RESULT_OK)
                    super.close()
                }, 1000)
            }
        }
    }
}
