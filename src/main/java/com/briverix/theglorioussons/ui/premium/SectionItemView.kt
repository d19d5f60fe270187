/*
 * Shows one section as the header's name in the subtitle above one RewardItemView per reward,
 * stacked in the reward container. setSectionItem empties the container before adding, so calling
 * it again on the same view replaces the earlier rewards instead of appending to them.
 */
package com.briverix.theglorioussons.ui.premium

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.PurchaseRewardModel
import com.briverix.theglorioussons.data.model.SectionModel

class SectionItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {
    /**
     * View.inflate with this as the root attaches the layout to this view and returns this view,
     * so subtitle and rewardContainer are found under it.
     */
    private val binding: View = inflate(context, R.layout.item_view_section, this)

    fun setSectionItem(header: SectionModel, items: List<PurchaseRewardModel>) {
        binding.findViewById<TextView>(R.id.subtitle).text = header.name
        binding.findViewById<LinearLayout>(R.id.rewardContainer).removeAllViews()
        items.forEach {
            binding.findViewById<LinearLayout>(R.id.rewardContainer).addView(RewardItemView(context).apply {
                setRewardItem(it)
            })
        }
    }
}
