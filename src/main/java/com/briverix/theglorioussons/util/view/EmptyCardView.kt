/*
 * Placeholder card for a category with no items, showing a category-specific message and, for some
 * categories, a clickable label that reports the category back. Nothing is set up until init is
 * called, because both helpers read cardCategory, which is lateinit and throws if read first.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.Category
import kotlinx.android.synthetic.main.empty_card_view.view.*

class EmptyCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var cardCategory: Category

    init {
        inflate(context, R.layout.empty_card_view, this)
    }

    // Stores the category before the helpers run, since setMessage and initActionLabel both branch
    // on it.
    fun init(category: Category, onActionLabelClicked: (cardCategory: Category) -> Unit = {}) {
        cardCategory = category
        setMessage()
        initActionLabel(onActionLabelClicked)
    }

    private fun setMessage() {
        // Categories other than the six listed get an empty message.
        this.emptyCardMessage.text = when (cardCategory) {
            Category.ALBUMS -> context.getString(R.string.message_empty_card_albums)
            Category.CONCERTS -> context.getString(R.string.message_empty_card_concerts)
            Category.MEMORABILIA -> context.getString(R.string.message_empty_card_memorabilia)
            Category.STAMPS -> context.getString(R.string.message_empty_card_stamps)
            Category.REWARDS -> context.getString(R.string.message_empty_card_rewards)
            Category.MERCH -> context.getString(R.string.message_empty_card_merch)
            else -> ""
        }
    }

    private fun initActionLabel(onActionLabelClicked: (cardCategory: Category) -> Unit = {}) {
        // STAMPS and REWARDS never get an action label.
        if (cardCategory == Category.STAMPS || (cardCategory == Category.REWARDS)) {
            this.emptyCardAddLabel.visibility = View.GONE
        } else {
            // For categories outside the four listed, the early return leaves the label's text,
            // click listener and visibility as the layout set them.
            emptyCardAddLabel.text = when (cardCategory) {
                Category.ALBUMS -> emptyCardAddLabel.context.getString(R.string.add_first_album)
                Category.CONCERTS -> emptyCardAddLabel.context.getString(R.string.add_first_concert)
                Category.MEMORABILIA -> emptyCardAddLabel.context.getString(R.string.add_first_memorabilia)
                Category.MERCH -> emptyCardAddLabel.context.getString(R.string.add_first_merch)
                else -> return
            }
            // The click passes the stored category, so one callback can serve cards of several
            // categories.
            emptyCardAddLabel.setOnClickListener {
                onActionLabelClicked.invoke(cardCategory)
            }
            emptyCardAddLabel.visibility = View.VISIBLE
        }
    }
}
