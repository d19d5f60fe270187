package com.briverix.theglorioussons.util.ui

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the cells of a grid: each cell gets the offset on every side, so neighbours are two
 * offsets apart and the outer cells one offset from the edges. The album, merch and memorabilia
 * grids start with a full-width header row (position 0), which gets no offset.
 */
class GridSpaceItemDecoration(
    private val offset: Int,
    private val type: GridSpaceType
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        if (position == 0 && type != GridSpaceType.MEDIA) return
        outRect.set(offset, offset, offset, offset)
    }
}
