/*
 * Hosts either the passbook or the profile edit screen under one toolbar, chosen by the enum extra
 * that getStartIntent writes. onCreate labels the toolbar's text button with the done string, then
 * reads the intent and finishes at once if the extra is missing. switchFragment maps the requested
 * class to a new fragment, places it in profileFragmentContainer through the inherited overload,
 * and sets the matching toolbar title. The controller View interface exposes
 * setToolbarTextButtonVisibility so that button can be shown or hidden. When the card flag is set,
 * leaving starts an overlay fade as the exit transition begins.
 */
package com.briverix.theglorioussons.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseActivity
import com.briverix.theglorioussons.ui.profile.edit.ProfileFragment
import com.briverix.theglorioussons.ui.profile.passbook.PassbookFragment

class ProfileActivity : BaseActivity(), ProfileActivityController.View {


    /**
     * A present but unreadable value falls to the else branch in handleIncomingIntent, so any
     * value other than PROFILE_PASSPORT opens profile edit.
     */
    enum class ProfileInformation {
        PROFILE_PASSPORT, PROFILE_EDIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        val toolbar = findViewById<View>(R.id.profileToolbar)
        // The !! makes onCreate throw if the layout lacks the toolbar or its text button.
        val textButton = toolbar?.findViewById<TextView>(R.id.toolbarTextButton)!!
        textButton.text = getString(R.string.done)

        handleIncomingIntent()

        setOnToolbarBackIconClickListener()
    }

    override fun finishAfterTransition() {
        // When opened from a card, fade the overlay in over the content before leaving
        if (intent.getBooleanExtra(EXTRA_IS_OPENED_FROM_CARD, false)) {
            val fadeInAnimation =
                AlphaAnimation(0.0f, 1.0f).apply {
                    duration = 100L
                    interpolator = DecelerateInterpolator()
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            findViewById<View>(R.id.profileToolbar).visibility = View.INVISIBLE
                            findViewById<View>(R.id.overlayViewProfileActivity).visibility =
                                View.VISIBLE
                            findViewById<View>(R.id.overlayViewProfileActivity).alpha = 0.0F
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // Once the animation ends, the view's own alpha is set to 1, so the
                            // overlay stays fully shown.
                            findViewById<View>(R.id.overlayViewProfileActivity).alpha = 1.0F
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                    })
                }
            // super.finishAfterTransition runs right after the animation starts, so the fade runs
            // alongside the exit transition and does not delay it.
            findViewById<View>(R.id.overlayViewProfileActivity).startAnimation(fadeInAnimation)
        }


        super.finishAfterTransition()
    }

    override fun setToolbarTextButtonVisibility(isVisible: Boolean) {
        val toolbar = findViewById<View>(R.id.profileToolbar)
        val textButton = toolbar?.findViewById<TextView>(R.id.toolbarTextButton)!!
        textButton.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun handleIncomingIntent() {
        // If there are no extras at all, or the profile key is absent, the activity finishes
        // before any fragment is shown.
        intent?.extras?.let { extras ->
            if (extras.containsKey(EXTRA_PROFILE_INFORMATION)) {

                // The enum comes back as a Serializable, and the safe cast turns any other type
                // into null.
                when (extras.get(EXTRA_PROFILE_INFORMATION) as? ProfileInformation) {
                    ProfileInformation.PROFILE_PASSPORT ->
                        switchFragment(PassbookFragment::class.java.name, PassbookFragment::class.java)
                    else ->
                        switchFragment(ProfileFragment::class.java.name, ProfileFragment::class.java)
                }
            } else {
                finish()
            }
        } ?: run { finish() }
    }

    private fun setOnToolbarBackIconClickListener() {
        // The toolbar icon calls onBackPressed, so it takes the same path as the system back
        // button.
        findViewById<View>(R.id.profileToolbar)?.findViewById<ImageView>(R.id.toolbarIcon)!!.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Only the two fragment classes set a title, and any other class leaves the current title
     * unchanged.
     */
    private fun <T> setToolbarTitle(clazz: Class<T>) {
        when (clazz) {
            PassbookFragment::class.java -> {
                findViewById<View>(R.id.profileToolbar)?.findViewById<TextView>(R.id.toolbarTitle)!!.text =
                    getString(R.string.passport)
            }
            ProfileFragment::class.java -> {
                findViewById<View>(R.id.profileToolbar)?.findViewById<TextView>(R.id.toolbarTitle)!!.text =
                    getString(R.string.profile)
            }
        }
    }

    /**
     * Any class other than ProfileFragment builds a PassbookFragment, while the title is still
     * chosen from the class that was passed in.
     */
    private fun <T> switchFragment(fragmentId: String, clazz: Class<T>) {
        val fragment = when (clazz) {
            ProfileFragment::class.java -> ProfileFragment()
            else -> PassbookFragment()
        }
        switchFragment(fragment, R.id.profileFragmentContainer, false, fragmentId)
        setToolbarTitle(clazz)
    }

    companion object {
        private const val EXTRA_PROFILE_INFORMATION =
            "com.briverix.theglorioussons.ui.profile.ProfileActivity.EXTRA_PROFILE_INFORMATION"

        private const val EXTRA_IS_OPENED_FROM_CARD =
            "com.briverix.theglorioussons.ui.profile.ProfileActivity.EXTRA_IS_OPENED_FROM_CARD"

        /**
         * Both extras are always written, and the enum is stored as a Serializable. The default
         * false skips the overlay fade in finishAfterTransition.
         */
        fun getStartIntent(
            context: Context,
            profileInformation: ProfileInformation,
            isOpenedFromCard: Boolean = false
        ): Intent {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra(EXTRA_PROFILE_INFORMATION, profileInformation)
            intent.putExtra(EXTRA_IS_OPENED_FROM_CARD, isOpenedFromCard)
            return intent
        }
    }

}
