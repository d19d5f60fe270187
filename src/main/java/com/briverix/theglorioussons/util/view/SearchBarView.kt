/*
 * A search bar that inflates layout_search_bar, an EditText with a clear icon and a search icon
 * that swaps with a back icon. Edits reach the caller through a single TextWatcher that forwards
 * each new text as a String to one stored callback. The clear icon empties the field and then runs
 * its own callback, and one visibility value drives both the search and back icons.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.ViewVisibility

class SearchBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Only one callback is kept, and each call to addSearchTextChangedListener replaces the
     * previous one.
     */
    private var onSearchTextChanged: ((String) -> Unit)? = null

    private val searchTextChangedListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // The current text is forwarded on every change, and the watcher does nothing while no
        // callback is set.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
            onSearchTextChanged?.invoke(s.toString()) ?: Unit

        override fun afterTextChanged(s: Editable?) {}
    }

    init {
        inflate(context, R.layout.layout_search_bar, this)
    }
    fun getSearchText(): Editable {
        return findViewById<EditText>(R.id.searchEditText).text
    }

    fun requestSearchTextFocus() {
        findViewById<EditText>(R.id.searchEditText).requestFocus()
    }

    /**
     * The callback is stored before the watcher is attached, so the first edit already reaches it.
     */
    fun addSearchTextChangedListener(onTextChanged: (String) -> Unit) {
        onSearchTextChanged = onTextChanged
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(
            this.searchTextChangedListener
        )
    }

    fun setSearchTextViewVisibility(visibility: ViewVisibility) {
        findViewById<EditText>(R.id.searchEditText).visibility = visibility.value()
    }

    fun setClearSearchIconVisibility(visibility: ViewVisibility) {
        findViewById<ImageView>(R.id.searchClearIcon).visibility = visibility.value()
    }

    fun setClearSearchIconClickListener(onIconClicked: () -> Unit = {}) {
        findViewById<ImageView>(R.id.searchClearIcon).setOnClickListener {
            // The text is cleared before the caller's action runs, so an attached watcher reports
            // the empty text first.
            clearSearchText()
            onIconClicked()
        }
    }

    private fun clearSearchText() = findViewById<EditText>(R.id.searchEditText)
        .text
        ?.clear()

    fun setSearchBackIconVisibility(visibility: ViewVisibility) {
        // The search icon takes visibility.opposed() while the back icon takes visibility.value(),
        // so one setting controls both icons.
        findViewById<ImageView>(R.id.searchIcon).visibility = visibility.opposed()
        findViewById<ImageView>(R.id.searchBackIcon).visibility = visibility.value()
    }

    fun setOnSearchBackIconClickListener(onIconClicked: () -> Unit) {
        findViewById<ImageView>(R.id.searchBackIcon).setOnClickListener {
            onIconClicked()
        }
    }
}
