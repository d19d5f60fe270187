/*
 * Search screen that enters through a shared-element transition, opens the keyboard and sends each
 * non-blank query to the view model. Its live data then fills the result list or shows an
 * empty-state layout. The root layout reports keyboard visibility into isKeyboardVisible, which
 * decides whether back presses and result clicks only hide the keyboard first. onCreate sets up
 * the search bar, adapter and empty layout before observing results, so the first emitted list
 * finds them ready.
 */
package com.briverix.theglorioussons.ui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.transition.Transition
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.ui.ConstraintLayoutThatDetectsSoftKeyboard
import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.android.synthetic.main.activity_search.view.*

class SearchActivity : BaseViewModelActivity<SearchViewModel>(SearchViewModel::class),
    ConstraintLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    // Starts true because the keyboard is opened on resume. It changes only through
    // onSoftKeyboardVisibilityChanged, so the first back press hides the keyboard until the layout
    // reports otherwise.
    private var isKeyboardVisible: Boolean = true
    private lateinit var searchAdapter: SearchAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Clearing the window enter transition leaves the shared-element transition from the
        // caller as the only entry animation.
        window.enterTransition = null
        searchRootLayout.softKeyboardListener = this
        viewModel.onInit()
        addSharedElementEnterTransitionListener()
        initSearchBar()
        initSearchResultsAdapter()
        initEmptyLayoutView()
        // The screen opens on the empty layout with the initial prompt text, not the no-results
        // message.
        onShowEmptyLayout(false)
        observeOnSearchTextChangedLiveData()
    }

    override fun onResume() {
        super.onResume()
        // Opens the soft keyboard shortly after the screen is shown
        Handler().postDelayed({
            (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
                toggleSoftInputFromWindow(
                    searchToolbar.searchBarView.applicationWindowToken,
                    InputMethodManager.SHOW_FORCED, 0
                )
            }
        }, 100)
    }

    override fun onBackPressed() {
        // While the keyboard shows, back only dismisses it; a second press leaves the screen.
        if (isKeyboardVisible) {
            hideKeyboard(this)
        } else {
            // The window exit transition is cleared and RESULT_OK is set.
            // supportFinishAfterTransition then runs the shared-element return, and the pending
            // transition is replaced with fade animations.
            window.exitTransition = null
            setResult(Activity.RESULT_OK)
            supportFinishAfterTransition()
            overridePendingTransition(
                R.anim.activity_fade_in,
                R.anim.activity_fade_out
            )
        }
    }

    override fun onSoftKeyboardVisibilityChanged(isVisible: Boolean) {
        isKeyboardVisible = isVisible
    }

    private fun addSharedElementEnterTransitionListener() {
        window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                // The search text stays hidden while the shared bar animates in, then it is shown
                // and focused once the transition ends.
                searchToolbar.searchBarView.setSearchTextViewVisibility(ViewVisibility.INVISIBLE)
            }

            override fun onTransitionEnd(transition: Transition) {
                searchToolbar.searchBarView.setSearchTextViewVisibility(ViewVisibility.VISIBLE)
                searchToolbar.searchBarView.requestSearchTextFocus()
            }

            override fun onTransitionCancel(transition: Transition) {
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }
        })
    }

    private fun initSearchBar() {
        // initSearchBar runs before initSearchResultsAdapter, so this guard keeps an early clear
        // click from touching an unset adapter.
        searchToolbar.searchBarView.setClearSearchIconClickListener {
            if (::searchAdapter.isInitialized) {
                searchAdapter.setData(emptyList())
            }
        }

        searchToolbar.searchBarView.addSearchTextChangedListener { searchText ->
            if (searchText.isNotEmpty() && !searchText.isBlank()) {
                searchToolbar.searchBarView.setClearSearchIconVisibility(ViewVisibility.VISIBLE)
                viewModel.onSearchTextChanged(searchText)
            } else {
                searchToolbar.searchBarView.setClearSearchIconVisibility(ViewVisibility.INVISIBLE)
                onShowEmptyLayout(false)
            }
        }

        searchToolbar.searchBarView.setSearchBackIconVisibility(ViewVisibility.VISIBLE)
        searchToolbar.searchBarView.setOnSearchBackIconClickListener { onBackPressed() }
    }

    private fun initSearchResultsAdapter() {
        // Returning early keeps any existing adapter and its data on repeated calls.
        if (::searchAdapter.isInitialized) {
            return
        }
        searchAdapter = SearchAdapter { item -> onSearchItemClicked(item) }
        searchRecyclerView.layoutManager = LinearLayoutManager(this)
        searchRecyclerView.adapter = searchAdapter
    }

    private fun initEmptyLayoutView() {
        searchEmptyLayoutView.visibility = View.GONE
        searchEmptyLayoutView.setMessage(R.string.message_empty_search)
        searchEmptyLayoutView.setImage(R.drawable.ic_lensicon)
        searchEmptyLayoutView.setImageVisibility(ViewVisibility.VISIBLE)
    }

    private fun onSearchItemClicked(data: UserSearchResponse) {
        // Hides the keyboard before opening the public profile, passing the result's objectId and
        // true.
        if (isKeyboardVisible) {
            hideKeyboard(this)
        }
        startActivity(PublicProfileActivity.getStartIntent(this, data.objectId, true))
    }

    // With the default true it shows the no-results message, and with false the initial prompt.
    // The list becomes INVISIBLE and the empty layout VISIBLE.
    private fun onShowEmptyLayout(wasTextSearched: Boolean = true) {
        if (wasTextSearched) {
            searchEmptyLayoutView.setMessage(R.string.message_empty_search)
        } else {
            searchEmptyLayoutView.setMessage(R.string.initial_search_empty_layout_text)
        }
        searchRecyclerView.visibility = View.INVISIBLE
        searchEmptyLayoutView.visibility = View.VISIBLE
    }

    private fun onShowSearchResults() {
        searchRecyclerView.visibility = View.VISIBLE
        searchEmptyLayoutView.visibility = View.GONE
    }

    private fun observeOnSearchTextChangedLiveData() {
        // Only non-null contentIfNotHandled values are applied. An empty list, or an adapter not
        // yet set, shows the no-results layout; otherwise the list is loaded and made visible.
        viewModel.onSearchTextChangedLiveData.observeNonNull(this) { event ->
            event.contentIfNotHandled?.let { searchResults ->
                if (searchResults.isEmpty()) {
                    onShowEmptyLayout()
                } else if (!::searchAdapter.isInitialized) {
                    onShowEmptyLayout()
                } else {
                    searchAdapter.setData(searchResults)
                    onShowSearchResults()
                }
            }
        }
    }

    companion object {
        /**
         * Callers match this code in their activity result handling to recognise the result from
         * this screen.
         */
        const val REQUEST_CODE_SEARCH_ACTIVITY = 101

        fun startActivityForResult(
            activity: Activity,
            options: ActivityOptionsCompat
        ) {
            // The options bundle carries the shared-element transition that the enter listener in
            // this activity reacts to.
            activity.startActivityForResult(
                Intent(activity, SearchActivity::class.java),
                REQUEST_CODE_SEARCH_ACTIVITY,
                options.toBundle()
            )
        }
    }
}
