/*
 * Shows the rewards list for the profile held by the activity-scoped ContentDetailsViewModel.
 * Setup waits for that profile: once it arrives, the fragment's own view model is initialised with
 * it, and only then are the adapter built and the observers registered. A tapped reward records
 * its view and asks the view model what to open. The view model answers through event LiveData,
 * which the fragment passes to the host activity, acting as ContentController, to open photo,
 * media or URL content. The rewards outcome decides which of the loading view, the list and the
 * empty layout in fragment_list is visible.
 */
package com.briverix.theglorioussons.ui.main.collection.reward

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.ui.main.ContentController
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.view.EmptyLayoutView
import com.briverix.theglorioussons.util.view.LoadingLayoutView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RewardsFragment : BaseFragment<RewardsViewModel>(RewardsViewModel::class) {

    companion object {
        fun newInstance() = RewardsFragment()
    }

    /**
     * Scoped to the host activity, so the profile comes from the same ContentDetailsViewModel
     * instance the activity holds.
     */
    private val activityViewModel: ContentDetailsViewModel by sharedViewModel(from = { activity as ViewModelStoreOwner })

    private lateinit var contentController: ContentController
    private lateinit var rewardsAdapter: RewardsAdapter

    /**
     * Set on each tap so observeUrlContentLiveData can pass it to openUrl; it stays null until a
     * reward is tapped.
     */
    private var clickedRewardView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_list, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Asks for the profile first; the rest of setup runs only when observeProfileLiveData
        // receives a non-null profile.
        activityViewModel.onProvideProfile()
        observeProfileLiveData()
    }

    /**
     * Runs on every non-null profile emission, so each emission builds a new adapter and registers
     * another set of observers.
     */
    private fun init(isPublicProfile: Boolean) {
        initControllers()
        initRewardsAdapter(isPublicProfile)
        initEmptyLayoutView()
        initObservers()
    }

    private fun initControllers() {
        // The cast throws ClassCastException if the host activity does not implement
        // ContentController.
        contentController = activity as ContentController
    }

    private fun initRewardsAdapter(isPublicProfile: Boolean) {
        rewardsAdapter = RewardsAdapter { rewardId, view ->
            onRewardItemClicked(rewardId, view)
        }.apply {
            // Only a true isPublicProfile gives PUBLIC; both false and the null mapped in
            // observeProfileLiveData give PRIVATE.
            setProfileType(if (isPublicProfile) ProfileType.PUBLIC else ProfileType.PRIVATE)
        }

        requireView().findViewById<RecyclerView>(R.id.listRecyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.listRecyclerView).adapter =
            rewardsAdapter
    }

    private fun initEmptyLayoutView() {
        // Hidden at the start; observeRewardsLiveData shows it only for a null or empty result.
        this.requireView().findViewById<EmptyLayoutView>(R.id.listEmptyLayoutView)
            .visibility = View.GONE
        this.requireView().findViewById<EmptyLayoutView>(R.id.listEmptyLayoutView)
            .setMessage(R.string.message_empty_rewards)
        this.requireView().findViewById<EmptyLayoutView>(R.id.listEmptyLayoutView).setImage(
            R.drawable.ic_reward_placeholder
        )
        this.requireView().findViewById<EmptyLayoutView>(R.id.listEmptyLayoutView)
            .setImageVisibility(ViewVisibility.VISIBLE)
    }

    private fun initObservers() {
        observeRewardsLiveData()
        observeRewardsSyncLiveData()

        observePhotoContentLiveData()
        observeMediaContentLiveData()
        observeUrlContentLiveData()
    }

    private fun onRewardItemClicked(rewardId: String, view: View) {
        // Stored before the view model is asked, so the view is already in place when a URL event
        // comes back.
        clickedRewardView = view
        viewModel.onRewardClicked(rewardId)
    }

    private fun onShowEmptyLayout() {
        this.requireView().findViewById<RecyclerView>(R.id.listRecyclerView).visibility =
            View.INVISIBLE
        this.requireView().findViewById<EmptyLayoutView>(R.id.listEmptyLayoutView)
            .visibility = View.VISIBLE
    }

    private fun onShowRewards() {
        this.requireView().findViewById<EmptyLayoutView>(R.id.listEmptyLayoutView)
            .visibility = View.INVISIBLE
        this.requireView().findViewById<RecyclerView>(R.id.listRecyclerView).visibility =
            View.VISIBLE
    }

    private fun observeProfileLiveData() {
        activityViewModel.profileLiveData.observeNonNull(viewLifecycleOwner) {
            viewModel.onInit(it)
            // A null isPublicProfile is treated as a private profile.
            init(it.isPublicProfile ?: false)
        }
    }

    private fun observeRewardsLiveData() {
        // Each outcome is read through contentIfNotHandled, and a null there skips the event
        // entirely.
        viewModel.rewardsLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { rewardModelListOutcome ->
                when (rewardModelListOutcome) {
                    is Outcome.Progress -> {
                        requireView().findViewById<LoadingLayoutView>(R.id.listLoadingLayoutView)
                            .setVisibility(ViewVisibility.VISIBLE)
                    }
                    is Outcome.Success -> {
                        val rewards = rewardModelListOutcome.data
                        requireView().findViewById<LoadingLayoutView>(R.id.listLoadingLayoutView)
                            .setVisibility(ViewVisibility.GONE)

                        // A null or empty list shows the empty layout and leaves the adapter's
                        // data untouched; return@observeNonNull leaves only this event's handler.
                        if (rewards.isNullOrEmpty() ||
                            !this::rewardsAdapter.isInitialized
                        ) {
                            onShowEmptyLayout()
                            return@observeNonNull
                        }

                        // The list is made visible before the adapter gets the data, and the empty
                        // layout is hidden.
                        onShowRewards()
                        rewardsAdapter.setData(rewards)
                    }
                    else -> {
                        // Any other outcome, such as a failure, only hides the loading view and
                        // leaves the list and the empty layout as they were.
                        requireView().findViewById<LoadingLayoutView>(R.id.listLoadingLayoutView)
                            .setVisibility(ViewVisibility.GONE)
                    }
                }
            }
        }
    }

    private fun observeRewardsSyncLiveData() {
        viewModel.areRewardsSynchronizedLiveData.observeNonNull(viewLifecycleOwner) {
            // A true value asks the view model to refresh its cached rewards; false does nothing.
            if (it) {
                viewModel.onRefreshRewardsCache()
            }
        }
    }

    private fun observePhotoContentLiveData() {
        viewModel.photoContentLiveData.observeNonNull(viewLifecycleOwner) {
            it.contentIfNotHandled?.let { mediaUrl ->
                contentController.openDetails(mediaUrl, ViewVisibility.GONE)
            }
        }
    }

    private fun observeMediaContentLiveData() {
        viewModel.mediaContentLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { rewardModel ->
                contentController.openMediaPlayer(
                    MediaModel(
                        null, "", null, null, null,
                        rewardModel.title,
                        "3",
                        null, null,
                        rewardModel.content,
                        true
                    ), false
                )
            }
        }
    }

    private fun observeUrlContentLiveData() {
        viewModel.urlContentLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { urlModel ->
                contentController.openUrl(
                    urlModel.data,
                    urlModel.title,
                    clickedRewardView
                )
            }
        }
    }
}
