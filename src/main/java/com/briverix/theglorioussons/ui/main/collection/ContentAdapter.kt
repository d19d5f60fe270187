/*
 * Builds the profile list: a header row followed by one card per category, and each card hosts its
 * own nested CategoryAdapter. setData replaces the whole list, stores the profile type and redraws
 * everything. The element at position 0 is bound as the header and cast to ProfileModelLite, and
 * the later elements are cast to CategoryModel. getItemViewType, getItemCount and onBindViewHolder
 * each apply the same rule based on data.size and profileType, so they must stay in step: a public
 * profile with at most one element gets an extra no-content row. Clicks leave through the three
 * constructor callbacks.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.CategoryModel
import com.briverix.theglorioussons.data.model.ProfileModelLite
import com.briverix.theglorioussons.data.model.collection.ContentModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.EmptyViewHolder
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ui.CategoryItemDecoration
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.layout_card_header.view.*
import kotlinx.android.synthetic.main.layout_category_card_view.view.*

class ContentAdapter(
        private val onProfileHeaderClicked: (View) -> Unit,
        private val onCategoryDetailsClicked: (Category, View, Int) -> Unit,
        private val onCategoryAddElementClicked: (Category, View) -> Unit
) : RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        /**
         * A list of this size holds only the header element, so it counts as having no categories.
         */
        private const val EMPTY_CONTENT_LIST_SIZE = 1
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_CATEGORY = 1
        private const val VIEW_TYPE_NO_CONTENT = 2
    }

    // It stays private until setData supplies a type, and it decides both the no-content row and
    // whether the header is clickable.
    private var profileType: ProfileType = ProfileType.PRIVATE
    private var data: MutableList<ContentModel> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_card_header, parent, false)
                HeaderViewHolder(view)
            }
            VIEW_TYPE_NO_CONTENT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_content_layout, parent, false)
                EmptyViewHolder(view)
            }
            else /* VIEW_TYPE_CATEGORY */ -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_category_card_view, parent, false)
                ContentViewHolder(view)
            }
        }
    }

    // These casts rely on getItemViewType having chosen the matching holder for the same position
    // by the same rule.
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val contentSize = data.size
        if (position == 0) (holder as HeaderViewHolder).bind(data[position])
        else if (profileType == ProfileType.PUBLIC && contentSize <= EMPTY_CONTENT_LIST_SIZE) (holder as EmptyViewHolder).bind(Unit)
        else (holder as ContentViewHolder).bind(data[position])
    }

    override fun getItemCount(): Int {
        val contentSize = data.size
        // A public profile with one element gets 2 rows, the header and then the no-content row. A
        // private profile with one element gets 1 row, the header alone. A public profile with
        // three elements gets 3 rows, the header and two cards.
        return if (profileType == ProfileType.PUBLIC && contentSize <= EMPTY_CONTENT_LIST_SIZE) contentSize + 1
        else contentSize
    }

    override fun getItemViewType(position: Int): Int {
        val contentSize = data.size
        // Position 0 is always the header, whatever the profile type.
        return if (position == 0) VIEW_TYPE_HEADER
        else if (profileType == ProfileType.PUBLIC && contentSize <= EMPTY_CONTENT_LIST_SIZE) VIEW_TYPE_NO_CONTENT
        else VIEW_TYPE_CATEGORY
    }

    fun setData(data: List<ContentModel>, profileType: ProfileType = ProfileType.PRIVATE) {
        this.profileType = profileType
        // The list is copied, so later changes to the caller's list do not reach the adapter until
        // setData runs again.
        this.data = data.toMutableList()
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(override val containerView: View) : BaseViewHolder(containerView) {

        override fun <T : Any> bind(item: T) {
            (item as? ProfileModelLite)?.let { profileModelLite ->
                containerView.nameTextView.text = profileModelLite.name
                containerView.verifiedImageView.visibility = if (profileModelLite.isVerified) View.VISIBLE else View.GONE
                containerView.locationTextView.text = profileModelLite.location
                // Glide crops the picture to a circle and shows the placeholder while it loads.
                Glide.with(containerView.context)
                        .load(profileModelLite.picture)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.ic_profile_header_placeholder)
                        .into(containerView.profileImageView)
                // Only non-public profiles get a header listener, and it passes the header view to
                // the callback.
                if (profileType != ProfileType.PUBLIC) containerView.setOnClickListener { onProfileHeaderClicked.invoke(containerView) }
            }
        }
    }

    inner class ContentViewHolder(override val containerView: View) : BaseViewHolder(containerView) {
        /**
         * The spacing and the decoration are made once per holder and reused on every bind.
         */
        private val spacingInPixels = containerView.resources.getDimensionPixelSize(R.dimen.margin_16)
        private val categoryItemDecoration = CategoryItemDecoration(spacingInPixels)

        override fun <T : Any> bind(item: T) {
            (item as? CategoryModel)?.let { categoryModel ->
                val category = categoryModel.category
                containerView.categoryTitleLabel.text = containerView.context.getString(category.title())
                // Null or empty data hides the nested list and the details link and shows the
                // empty layout instead. Its callback forwards whatever init supplies, together
                // with this card view, to onCategoryAddElementClicked.
                if (categoryModel.data.isNullOrEmpty()) {
                    containerView.categoryRecyclerView.visibility = View.GONE
                    containerView.categoryDetailsLabel.visibility = View.GONE
                    containerView.categoryEmptyLayout.apply {
                        init(categoryModel.category) { categoryAddButton -> onCategoryAddElementClicked.invoke(categoryAddButton, containerView) }
                        visibility = View.VISIBLE
                    }
                } else {
                    // Both branches set all three visibilities, because a recycled card may have
                    // last been bound by the other branch.
                    containerView.categoryRecyclerView.visibility = View.VISIBLE
                    containerView.categoryDetailsLabel.visibility = View.VISIBLE
                    containerView.categoryEmptyLayout.visibility = View.GONE
                    val layoutManager: LinearLayoutManager
                    // Concerts stack vertically, which matches CategoryAdapter's smaller vertical
                    // cap, and every other category scrolls horizontally.
                    if (category == Category.CONCERTS) {
                        categoryItemDecoration.setOrientation(RecyclerView.VERTICAL)
                        layoutManager = LinearLayoutManager(containerView.context, RecyclerView.VERTICAL, false)
                    } else {
                        categoryItemDecoration.setOrientation(RecyclerView.HORIZONTAL)
                        layoutManager = LinearLayoutManager(containerView.context, RecyclerView.HORIZONTAL, false)
                    }
                    containerView.categoryRecyclerView.apply {
                        // Removing the decoration first keeps a rebind from adding it twice, since
                        // the offsets of each added decoration are applied on top of one another.
                        removeItemDecoration(categoryItemDecoration)
                        addItemDecoration(categoryItemDecoration)
                        // A new layout manager and a new CategoryAdapter are set on every bind, so
                        // the nested list reflects this card's model.
                        this.layoutManager = layoutManager
                        adapter = CategoryAdapter(categoryModel)
                    }

                    // adapterPosition is read when the click happens rather than at bind time, so
                    // it gives the card's current position.
                    containerView.categoryDetailsLabel.setOnClickListener { onCategoryDetailsClicked(category, containerView, adapterPosition) }
                }
            }
        }
    }
}
