/*
 * Base for screens that show a selectable list in a shared layout with a toolbar, a Done text
 * button, a loading view and an empty view. onCreate sets the layout and then calls the subclass
 * hooks in a fixed order: onViewCreated, setToolbarTitle, the back and text-button handlers, then
 * observeItemsLiveData. So each hook can use the views, and items are observed only after the
 * handlers exist. Subclasses set selectionAdapter and isOpenedFromMainScreen. close uses the flag
 * to choose a transition finish or a plain finish. Back marks the result cancelled and fades in an
 * overlay while the window transition runs.
 */
package com.briverix.theglorioussons.ui.selection

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import kotlinx.android.synthetic.main.activity_selection.*
import kotlin.reflect.KClass

abstract class BaseSelectionActivity<VM: BaseViewModel>(clazz: KClass<VM>) :
    BaseViewModelActivity<VM>(clazz) {

    /**
     * Null until a subclass sets it. close treats null like false and calls plain finish.
     */
    protected var isOpenedFromMainScreen: Boolean? = null
    /**
     * Cleared in onDestroy, so the activity stops holding the adapter.
     */
    protected var selectionAdapter: SelectionAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onViewCreated and before any synthetic view lookup below, which need the
        // inflated layout.
        setContentView(R.layout.activity_selection)

        onViewCreated()

        setToolbarTitle()
        val textButton = activitySelectionToolbar.findViewById<TextView>(R.id.toolbarTextButton)
        textButton.text = getString(R.string.done)
        textButton.visibility = View.VISIBLE

        setOnBackPressed()
        setOnTextButtonPressed()

        observeItemsLiveData()
    }

    protected abstract fun onViewCreated()
    protected abstract fun setOnBackPressed()
    protected abstract fun setOnTextButtonPressed()
    protected abstract fun setToolbarTitle()
    protected abstract fun observeItemsLiveData()
    protected abstract fun initItemsList(items: List<BaseModel>)
    protected abstract fun handleOnItemClicked(id: String): Unit?

    override fun onBackPressed() {
        // Set before finishing, so the caller always sees a cancel when the user leaves with back.
        setResult(Activity.RESULT_CANCELED)
        supportFinishAfterTransition()
    }

    override fun finishAfterTransition() {
        // A 100 ms fade from 0 to 1 alpha, which slows down toward the end.
        val alphaAnim = AlphaAnimation(0f, 1f).apply {
            duration = 100
            interpolator = DecelerateInterpolator()
        }

        alphaAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // Leaves the overlay fully opaque once the fade ends, so it keeps covering the
                // list while the screen closes.
                overlayViewSelection.alpha = 1f
            }

            // The toolbar is hidden as soon as the fade starts.
            override fun onAnimationStart(animation: Animation?) {
                activitySelectionToolbar.visibility = View.INVISIBLE
                overlayViewSelection.visibility = View.VISIBLE
                overlayViewSelection.alpha = 0f
            }

        })

        overlayViewSelection.startAnimation(alphaAnim)

        // Called right after starting the fade, not when it ends, so the fade and the window
        // transition run together.
        super.finishAfterTransition()
    }

    override fun onDestroy() {
        selectionAdapter = null
        super.onDestroy()
    }

    fun close() {
        if (isOpenedFromMainScreen == true) {
            supportFinishAfterTransition()
        } else {
            finish()
        }
    }

    /**
     * While loading, the list is INVISIBLE, not GONE, so it keeps its place in the layout.
     * Afterwards the loading view is GONE.
     */
    fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            itemsRecyclerView.visibility = View.INVISIBLE
            selectAlbumLoadingLayout.visibility = View.VISIBLE
        } else {
            selectAlbumLoadingLayout.visibility = View.GONE
            itemsRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * A null image hides the image view, and the text is always set. The list is hidden with GONE
     * while the empty view shows.
     */
    protected fun showEmptyLayout(@StringRes text: Int, @DrawableRes image: Int?) {
        val emptyLayoutImage = selectionEmptyLayout.findViewById<ImageView>(R.id.emptyLayoutImage)
        if (image == null) {
            emptyLayoutImage.visibility = View.GONE
        } else {
            emptyLayoutImage.visibility = View.VISIBLE
            emptyLayoutImage.setImageDrawable(
                ResourcesCompat.getDrawable(
                    this.resources,
                    image,
                    null
                )
            )
        }
        selectionEmptyLayout.findViewById<TextView>(R.id.emptyLayoutText).text = getString(text)
        itemsRecyclerView.visibility = View.GONE
        selectionEmptyLayout.visibility = View.VISIBLE
    }

    protected fun hideEmptyLayout() {
        selectionEmptyLayout.visibility = View.GONE
        itemsRecyclerView.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Intent extra key, written as a fully qualified string so it cannot collide with other
         * extras.
         */
        const val EXTRA_IS_OPENED_FROM_MAIN_SCREEN =
            "com.briverix.theglorioussons.ui.selection.BaseSelectionActivity.EXTRA_IS_OPENED_FROM_MAIN_SCREEN"
    }


}
