/*
 * Insets list items horizontally by a fixed margin, using the orientation given beforehand through
 * setOrientation; until it is set, the horizontal rules apply.
 */
package com.briverix.theglorioussons.util.ui

import android.graphics.Rect
import android.util.Log

import androidx.recyclerview.widget.RecyclerView

class CategoryItemDecoration(
    private val margin: Int
): RecyclerView.ItemDecoration() {

    private var orientation: Int? = null

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        if (orientation == RecyclerView.VERTICAL) {
            outRect.left = margin
        } else {
            val totalCount = parent.adapter?.itemCount
            Log.d(CategoryItemDecoration::class.java.simpleName, "$totalCount - $itemPosition")
            if (itemPosition == 0) {
                outRect.left = margin
            } else {
                // Inner edges get half the margin so that two neighbours add up to one full
                // margin, e.g. a margin of 16 gives 8 + 8.
                outRect.left = margin / 2
            }

            if (totalCount?.minus(1) == itemPosition) {
                outRect.right = margin
            } else {
                outRect.right = margin / 2
            }
        }
    }
}
