package com.briverix.theglorioussons.ui.premium

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.PurchaseRewardModel
import com.briverix.theglorioussons.util.loadImage

/**
 * One row of a premium screen section: the reward's picture, title and description.
 */
class RewardItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {
    private val binding: View = inflate(context, R.layout.item_view_reward, this)

    fun setRewardItem(reward: PurchaseRewardModel) {
        binding.findViewById<TextView>(R.id.rewardItemTitle).text = reward.title
        // A reward without a description shows its title alone.
        binding.findViewById<TextView>(R.id.rewardItemDescription).apply {
            text = reward.description
            visibility = if (reward.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        val placeholder = ResourcesCompat.getDrawable(resources, R.drawable.ic_reward_placeholder, null)
        // image is a Storage path; without one the placeholder stays.
        reward.image?.let { image ->
            binding.findViewById<ImageView>(R.id.rewardItemImage).loadImage(context, image, placeholder)
        } ?: binding.findViewById<ImageView>(R.id.rewardItemImage).setImageDrawable(placeholder)
    }
}
