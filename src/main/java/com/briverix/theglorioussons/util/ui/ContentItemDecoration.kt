/*
 * Gives every list item a top margin and the last item a bottom margin as well, so items end up
 * one margin apart.
 */
package com.briverix.theglorioussons.util.ui

import android.graphics.Rect

import androidx.recyclerview.widget.RecyclerView

class ContentItemDecoration(
    private val margin: Int,
): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        val lastIndex = parent.adapter?.let { it.itemCount - 1 }
        outRect.top = margin
        if (itemPosition == lastIndex) {
            outRect.bottom = margin
        }
    }
}
