/*
 * Binds a reward into the item_reward layout through the generic bind entry point, and ignores any
 * item that is not a RewardModel. The locked layout is always hidden, while the description text
 * and the check mark switch on whether the reward is available.
 */
package com.briverix.theglorioussons.ui.main.collection.reward

import android.view.View

import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.model.collection.RewardStatus
import com.briverix.theglorioussons.ui.base.BaseViewHolder

import kotlinx.android.synthetic.main.item_reward.view.*

class RewardViewHolder(override val containerView: View) :
        BaseViewHolder(containerView) {

    override fun <T : Any> bind(item: T) {
        val reward = (item as? RewardModel) ?: return
        containerView.apply {
            itemRewardTitleTextView.text = reward.title

            itemRewardLockedLayout.visibility = View.GONE

            if (reward.status == RewardStatus.AVAILABLE) {
                itemRewardDescriptionTextView.text = reward.unlocked
                itemRewardCheckedImageView.visibility = View.VISIBLE
            }

            else {
                itemRewardDescriptionTextView.text = reward.description
                // INVISIBLE keeps the check mark's space, so the row does not shift between
                // states.
                itemRewardCheckedImageView.visibility = View.INVISIBLE
            }
        }
    }

}
