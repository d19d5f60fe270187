/*
 * Slide-up panel showing a stamp picture with close and share buttons. show and close animate
 * translationY between the view's height and zero over 500 ms, toggling the panel's own visibility
 * and that of backgroundView around the slide. The share listener reads whatever bitmap is
 * currently in backgroundPictureImageView, so sharing depends on setStampDetailsImage having
 * loaded an image. Listeners are registered by callers after construction.
 */
package com.briverix.theglorioussons.util.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.getBitmapUriFromStamp
import com.briverix.theglorioussons.util.loadImage
import com.bumptech.glide.request.target.ViewTarget
import kotlinx.android.synthetic.main.layout_details.view.*

class DetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.layout_details, this)
    }

    // The callback runs only after the close animation ends, not on the click itself.
    fun setOnCloseButtonClickListener(onCloseAnimationEndListener: () -> Unit = {}) {
        closeButton.setOnClickListener {
            close(onCloseAnimationEndListener)
        }
    }

    fun setShareButtonVisibility(visibility: ViewVisibility) {
        shareButton.visibility = visibility.value()
    }

    fun setOnShareButtonClickListener(onShareButtonClicked: (uri: Uri) -> Unit) {
        shareButton.setOnClickListener {
            val drawable = backgroundPictureImageView.drawable
            // Sharing does nothing while the image view holds no drawable, a drawable that is not
            // a BitmapDrawable, or a BitmapDrawable whose bitmap is null.
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap

                if (bitmap != null) {
                    try {
                        val uri = bitmap.getBitmapUriFromStamp(context)

                        onShareButtonClicked.invoke(uri)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    // Returns the Glide target from loadImage so callers can keep hold of the request, or null
    // when there is no data to load.
    fun setStampDetailsImage(data: String?): ViewTarget<ImageView, Bitmap>? {
        return if (context != null && data != null) {
            backgroundPictureImageView.loadImage(
                context,
                data,
                placeholder = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_details_placeholder,
                    null
                )
            )
        } else {
            null
        }
    }

    fun show(onAnimationStartListener: () -> Unit = {}) {
        // Starts one full height below the resting position, e.g. a 600 px tall panel moves from
        // 600 to 0; height is the laid-out size at call time.
        val translation = ObjectAnimator.ofFloat(this, TRANSLATION_Y_PROPERTY, height.toFloat(), 0f)
        translation.duration = TRANSLATION_DURATION
        // Made visible before the animation starts so the slide itself is drawn.
        visibility = VISIBLE
        translation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                onAnimationStartListener()
                // backgroundView stays hidden while the panel moves and reappears only once it
                // settles.
                backgroundView.visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                backgroundView.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        translation.start()
    }

    fun close(onAnimationEndListener: () -> Unit = {}) {
        val translation = ObjectAnimator.ofFloat(this, TRANSLATION_Y_PROPERTY, 0f, height.toFloat())
        translation.duration = TRANSLATION_DURATION
        translation.addListener(object : Animator.AnimatorListener {
            // The panel becomes GONE only after the slide finishes, so it stays drawn while
            // leaving; backgroundView remains invisible until the next show ends.
            override fun onAnimationEnd(animation: Animator) {
                onAnimationEndListener()
                visibility = GONE
            }

            override fun onAnimationStart(animation: Animator) {
                backgroundView.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        translation.start()
    }

    companion object {

        private const val TRANSLATION_DURATION = 500L
        private const val TRANSLATION_Y_PROPERTY = "translationY"
    }
}
