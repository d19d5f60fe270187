/*
 * Shows rewards in a RecyclerView and passes clicks on available rewards to onItemClicked, along
 * with the reward id and the row view. setData replaces the whole list and redraws every row.
 * setProfileType only stores the type that later binds read, so rows already on screen keep their
 * click behaviour until they are rebound. The view holder is an inner class because it reads the
 * adapter's profileType and callback.
 */
package com.briverix.theglorioussons.ui.main.collection.reward

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.model.collection.RewardStatus
import com.briverix.theglorioussons.util.ProfileType

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_reward.view.*

class RewardsAdapter(val onItemClicked: (String, View) -> Unit) : RecyclerView.Adapter<RewardsAdapter.RewardViewHolder>() {

    // Defaults to PRIVATE, so available rewards are clickable until another type is set.
    private var profileType: ProfileType = ProfileType.PRIVATE
    private var data: List<RewardModel> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
        return RewardViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_reward, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
        holder.bind(data[position])
    }

    fun setProfileType(profileType: ProfileType) {
        this.profileType = profileType
    }

    fun setData(data: List<RewardModel>) {
        this.data = data
        // Redraws every row on each replacement, since no diff is computed.
        notifyDataSetChanged()
    }

    inner class RewardViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: RewardModel) {
            containerView.apply {

                itemRewardTitleTextView.text = item.title

                // Drop any listener left over from a previously bound item
                setOnClickListener(null)

                if (item.status == RewardStatus.AVAILABLE) {
                    itemRewardDescriptionTextView.text = item.unlocked
                    itemRewardCheckedImageView.visibility = View.VISIBLE
                    itemRewardLockedLayout.visibility = View.GONE
                    // Only private profiles get a listener, and a reward with a null id stays
                    // unclickable even then.
                    if (profileType == ProfileType.PRIVATE) {
                        setOnClickListener { item.id?.let { id ->
                            onItemClicked.invoke(id, containerView)
                        }}
                    }
                }

                else {
                    itemRewardDescriptionTextView.text = item.description
                    itemRewardCheckedImageView.visibility = View.INVISIBLE
                    // Locked rewards show the locked layout and get no click listener, because the
                    // listener was cleared above.
                    itemRewardLockedLayout.visibility = View.VISIBLE
                }
            }
        }
    }
}
