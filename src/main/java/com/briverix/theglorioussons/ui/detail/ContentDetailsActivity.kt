/*
 * Hosts one collection category screen, chosen by the Category in the start intent, with an
 * optional public profile id picking whose profile data the view model loads. onCreate reads the
 * intent, asks the view model to refresh the profile cache, sets the toolbar and puts the matching
 * fragment into the single container. Fragments call back through ContentController and the
 * Memorabilia contract to swap fragments or open the media player, a web page or the image details
 * overlay. Back handling closes the overlay first, then returns the add and detail memorabilia
 * screens to the list, and otherwise closes the activity with one of two exit animations.
 */
package com.briverix.theglorioussons.ui.detail

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.main.ContentController
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.collection.album.AlbumsFragment
import com.briverix.theglorioussons.ui.main.collection.concert.ConcertsFragment
import com.briverix.theglorioussons.ui.main.collection.memorabilia.MemorabiliaFragment
import com.briverix.theglorioussons.ui.main.collection.memorabilia.add.AddMemorabiliaFragment
import com.briverix.theglorioussons.ui.main.collection.memorabilia.detail.MemorabiliaDetailsFragment
import com.briverix.theglorioussons.ui.main.collection.merch.MerchFragment
import com.briverix.theglorioussons.ui.main.collection.reward.RewardsFragment
import com.briverix.theglorioussons.ui.main.collection.stamp.StampsFragment
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.toast
import kotlinx.android.synthetic.main.activity_content_details.*

class ContentDetailsActivity: BaseViewModelActivity<ContentDetailsViewModel>(ContentDetailsViewModel::class),
    ContentController, ContentDetailsContract.Memorabilia
{
    companion object
    {
        // Checked in onActivityResult to decide whether to reload the profile cache or read a QR
        // scan result.
        const val REQUEST_CODE_ADD_ALBUM     = 100
        const val REQUEST_CODE_ADD_CONCERT   = 101
        const val REQUEST_CODE_ADD_MERCH     = 103

        // The full class name is used as a prefix so these keys do not clash with other extras in
        // the intent.
        private const val EXTRA_DETAILS_CATEGORY  = "com.briverix.theglorioussons.ui.detail.ContentDetailsActivity.EXTRA_DETAILS_CATEGORY"
        private const val EXTRA_PUBLIC_PROFILE_ID = "com.briverix.theglorioussons.ui.detail.ContentDetailsActivity.EXTRA_PUBLIC_PROFILE_ID"

        // The category is read back with getSerializableExtra. A null publicProfileId is still
        // put, so getStringExtra later returns null, which the view model treats as the logged-in
        // user.
        fun getStartIntent(activity: Activity, category: Category, publicProfileId: String? = null): Intent =
            Intent(activity, ContentDetailsActivity::class.java).apply {
                putExtra(EXTRA_DETAILS_CATEGORY, category)
                //We add the publicProfileId as an extra so that the ContentDetailActivity can request
                //the correct data depending on which user the profile belongs to. If there isn't an
                //extra present, we can just assume that this is the logged in user's profile.
                putExtra(EXTRA_PUBLIC_PROFILE_ID, publicProfileId)
            }
    }

    // Assigned only in handleStartIntent, so reading it before that succeeds throws
    // UninitializedPropertyAccessException.
    private lateinit var category: Category
    // When true, close() uses finish with a scale-out animation instead of the shared-element
    // return transition.
    private var shouldOverrideTransition = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_details)

        // handleStartIntent must run first because initToolbar and initContent read category.
        // Without a valid category the activity closes before any view is set up.
        if(handleStartIntent()) {
            // Passing true makes the view model post the loaded profile to its LiveData when the
            // repository callback fires.
            viewModel.onRefreshProfileCache(intent.getStringExtra(EXTRA_PUBLIC_PROFILE_ID), true)
            initToolbar()
            initContent(category)
            initContentDetails()
        } else {
            close()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(ContentDetailsActivity::class.java.simpleName, "clb result")
        //We refresh the data cache when we return from one of the AddContentActivities if a model was added
        if(requestCode == REQUEST_CODE_ADD_CONCERT || (requestCode == REQUEST_CODE_ADD_ALBUM && resultCode == Activity.RESULT_OK)) {
            viewModel.onRefreshProfileCache(intent.getStringExtra(EXTRA_PUBLIC_PROFILE_ID), true)
        }
        if(requestCode == REQUEST_CODE_ADD_MERCH && resultCode == Activity.RESULT_OK) {
            // as? yields null for a missing or differently typed extra, and then nothing happens.
            val merchScanResult = data?.getSerializableExtra("com.briverix.RESULT_QR_SCANNER") as? MerchQrScannerResult
            merchScanResult?.let { scannerResult ->
                when(scannerResult) {
                    // Only a successful scan reloads the cache; the other two outcomes only show a
                    // toast.
                    MerchQrScannerResult.SUCCESS -> viewModel.onRefreshProfileCache(intent.getStringExtra(EXTRA_PUBLIC_PROFILE_ID), true)
                    MerchQrScannerResult.ALREADY_VALIDATED -> toast(getString(R.string.qr_already_used))
                    MerchQrScannerResult.FAILURE -> toast(getString(R.string.api_signup_invalid_qr))
                }
            }
        }
    }

    override fun onBackPressed() {
        // The details overlay takes the back press first, so back closes it and leaves the current
        // fragment in place.
        if(detailsView.visibility == View.VISIBLE) {
            detailsView.close()
        }
        else {
            handleBackNavigation()
        }
    }

    override fun finishAfterTransition() {
        Log.d(ContentDetailsActivity::class.java.simpleName, "clb finishAfterTransition")
        // Fades the overlay from 0 to 1 over 100 ms and hides the toolbar when the fade starts,
        // covering the content while the return transition runs. super is called right after the
        // animation starts, not after it ends.
        AlphaAnimation(0f, 1f).apply {
            duration = 100
            interpolator = DecelerateInterpolator()
            setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    toolbarContentDetails.visibility = View.INVISIBLE
                    overlayViewContentDetails.visibility = View.VISIBLE
                    overlayViewContentDetails.alpha = 0f
                }

                override fun onAnimationEnd(animation: Animation?) {
                    overlayViewContentDetails.alpha = 1f
                }
            })
            overlayViewContentDetails.startAnimation(this)
        }
        super.finishAfterTransition()
    }

    override fun onStop() {
        // Only on API 29, a stop that is not finishing sets the flag, so a later close takes the
        // plain finish path.
        if (!isFinishing && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            shouldOverrideTransition = true
        }
        super.onStop()
    }

    override fun openMediaPlayer(mediaModel: MediaModel, shouldOpenLiveEvent: Boolean) {
        startActivity(MainActivity.getStartIntent(this, mediaModel, shouldOpenLiveEvent))
        // Set before close() so this exit uses finish with the scale-out animation, not the
        // shared-element return.
        shouldOverrideTransition = true
        close()
    }

    override fun openDetails(image: String?, shareButtonVisibility: ViewVisibility) {
        detailsView.setStampDetailsImage(image)
        detailsView.setShareButtonVisibility(shareButtonVisibility)
        detailsView.show()
    }

    override fun openUrl(data: String, title: String, view: View?) {
        // With a source view, the web page opens with a shared-element transition named
        // "urlTransition"; without one it opens with the default animation.
        if (view != null) {
            startActivity(
                WebViewActivity.getStartIntent(this, data, title)
                , ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    view,
                    "urlTransition"
                )
                .toBundle())
        } else {
            startActivity(WebViewActivity.getStartIntent(this, data, title))
        }
    }
    /*
     ContentDetailsContract.Memorabilia
    */

    override fun onAddMemorabiliaClicked() {
        // Each contract callback replaces the fragment in the container. handleBackNavigation
        // later maps the add and detail screens back to the list.
        switchFragment(AddMemorabiliaFragment.newInstance())
    }

    override fun onMemorabiliaAdded() {
        switchFragment(MemorabiliaFragment.newInstance())
    }

    override fun onMemorabiliaClicked(memorabilia: MemorabiliaModel, view: View) {
        switchFragment(MemorabiliaDetailsFragment.newInstance(memorabilia))
    }
    /*
    Private internal methods
    */

    private fun handleStartIntent(): Boolean {
        // as? returns null when the extra is absent or not a Category, which makes this method
        // return false.
        val category = intent.getSerializableExtra(EXTRA_DETAILS_CATEGORY) as? Category
        category?.let {
            this.category = it
            return true
        }
        return false
    }

    private fun initToolbar() {
        setToolbarTitle(category)
        setToolbarIcon()
    }

    private fun initContent(category: Category) {
        // This when has no else branch, so adding a Category value stops it compiling until a
        // branch is added here and in setToolbarTitle.
        val fragment =
            when(category) {
                Category.ALBUMS -> AlbumsFragment.newInstance()
                Category.CONCERTS -> ConcertsFragment.newInstance()
                Category.MEMORABILIA -> MemorabiliaFragment.newInstance()
                Category.ADD_MEMORABILIA -> AddMemorabiliaFragment.newInstance()
                Category.STAMPS -> StampsFragment.newInstance()
                Category.REWARDS -> RewardsFragment.newInstance()
                Category.MERCH -> MerchFragment.newInstance()
            }
        switchFragment(fragment)
    }

    private fun initContentDetails() {
        with(detailsView) {
            setOnCloseButtonClickListener()
            setOnShareButtonClickListener {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "image/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, it)
                startActivity(Intent.createChooser(shareIntent, "Share with"))
            }
        }
    }


    private fun setToolbarTitle(category: Category) {
        val titleRes =
            when(category) {
                Category.ALBUMS -> R.string.albums
                Category.CONCERTS -> R.string.concerts
                Category.MEMORABILIA -> R.string.memorabilia
                // The add screen shares the list's title.
                Category.ADD_MEMORABILIA -> R.string.memorabilia
                Category.STAMPS -> R.string.stamps
                Category.REWARDS -> R.string.rewards
                Category.MERCH -> R.string.merch
            }
        toolbarContentDetails.setTitle(titleRes)
    }

    private fun setToolbarIcon() {
        // The close icon runs the same path as back, but skips the overlay check in onBackPressed.
        toolbarContentDetails.setIcon(R.drawable.ic_close_with_ripple_light_to_dark, { handleBackNavigation() })
    }

    // replace without addToBackStack creates no back-stack entry, so back navigation depends on
    // handleBackNavigation rather than the fragment manager. The commit id is returned.
    private fun switchFragment(fragment: Fragment): Int =
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainerContentDetails, fragment)
            .commit()

    private fun handleBackNavigation() {
        Log.d(ContentDetailsActivity::class.java.simpleName, supportFragmentManager.findFragmentById(R.id.fragmentContainerContentDetails).toString())
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainerContentDetails)
        // The add and detail screens return to a fresh memorabilia list; any other fragment, or an
        // empty container, closes the activity.
        if (fragment is AddMemorabiliaFragment) {
            Log.d(ContentDetailsActivity::class.java.simpleName, "addmemo going to memo frag")
            switchFragment(MemorabiliaFragment.newInstance())
        } else if (fragment is MemorabiliaDetailsFragment) {
            switchFragment(MemorabiliaFragment.newInstance())
        } else {
            close()
        }
    }

    private fun close() {
        Log.d(ContentDetailsActivity::class.java.simpleName, "here")
        // The flag is set after opening the media player or after a non-finishing stop on API 29.
        // In those cases, finish plus overridePendingTransition(0, scale-out) replaces the
        // shared-element return.
        if (shouldOverrideTransition) {
            finish()
            overridePendingTransition(0, R.anim.activity_scale_out)
        } else {
            supportFinishAfterTransition()
        }
    }
}
