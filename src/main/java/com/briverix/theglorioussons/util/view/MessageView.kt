/*
 * A chat message bubble that inflates item_message_layout into itself and restyles it for either
 * the user's own message or someone else's. initLayout sets the guidelines, bubble bias,
 * background, text colours and whether the author and avatar are shown, and the setters fill in
 * the text, date, author and avatar. The order of calls matters: initLayout(true) hides the
 * author, but a later setAuthor shows it again, and initLayout(false) only reveals an author whose
 * text is already set.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.loadImage

class MessageView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defResStyle: Int = 0
) : ConstraintLayout(
    context,
    attributeSet,
    defResStyle
) {

    init {
        // The layout is attached as children of this view, so every findViewById below resolves
        // inside this bubble.
        inflate(context, R.layout.item_message_layout, this)
    }

    fun initLayout(isMyMessageLayout: Boolean = true) {
        if (isMyMessageLayout) {
            // Own messages are confined between 20% and 99% of the width.
            findViewById<Guideline>(R.id.rightGuideline).setGuidelinePercent(0.99f)
            findViewById<Guideline>(R.id.leftGuideline).setGuidelinePercent(0.2f)
            findViewById<TextView>(R.id.messageAuthor).visibility = GONE
            findViewById<ImageView>(R.id.messageImage).visibility = GONE
            findViewById<LinearLayout>(R.id.messageLayout).background =
                ResourcesCompat.getDrawable(resources, R.drawable.bg_my_message, null)
            findViewById<TextView>(R.id.messageTextView).setTextColor(
                resources.getColor(
                    R.color.color_light,
                    null
                )
            )
            findViewById<TextView>(R.id.dateTextView).setTextColor(
                resources.getColor(
                    R.color.color_light_60,
                    null
                )
            )
            // The params are cast, changed and assigned back so that the new bias is applied to
            // the bubble.
            findViewById<LinearLayout>(R.id.messageLayout).layoutParams
                .let { it as ConstraintLayout.LayoutParams }
                .apply {
                    // A bias of 1 pushes the bubble to the end side of its constraints.
                    horizontalBias = 1f
                    findViewById<LinearLayout>(R.id.messageLayout).layoutParams = this
                }
        } else {
            // Others' messages mirror the own-message band and sit between 1% and 80% of the
            // width, leaving room for the avatar.
            findViewById<Guideline>(R.id.rightGuideline).setGuidelinePercent(0.8f)
            findViewById<Guideline>(R.id.leftGuideline).setGuidelinePercent(0.01f)
            // The author line is made visible only if setAuthor already gave it non-blank text, so
            // the author must be set before this call to appear.
            if (findViewById<TextView>(R.id.messageAuthor).text.isNullOrBlank().not()) {
                findViewById<TextView>(R.id.messageAuthor).visibility = VISIBLE
            }
            findViewById<ImageView>(R.id.messageImage).visibility = VISIBLE
            findViewById<LinearLayout>(R.id.messageLayout).background =
                ResourcesCompat.getDrawable(resources, R.drawable.bg_others_message, null)
            findViewById<TextView>(R.id.messageTextView).setTextColor(
                resources.getColor(
                    R.color.color_dark,
                    null
                )
            )
            findViewById<TextView>(R.id.dateTextView).setTextColor(
                resources.getColor(
                    R.color.color_dark_60,
                    null
                )
            )
            findViewById<LinearLayout>(R.id.messageLayout).layoutParams
                .let { it as ConstraintLayout.LayoutParams }
                .apply {
                    // A bias of 0 pushes the bubble to the start side.
                    horizontalBias = 0f
                    findViewById<LinearLayout>(R.id.messageLayout).layoutParams = this
                }
        }
    }

    fun setMessage(message: String) {
        findViewById<TextView>(R.id.messageTextView).text = message
    }

    fun setDate(date: String) {
        findViewById<TextView>(R.id.dateTextView).text = date
    }

    /**
     * The profile placeholder drawable is passed to the project's loadImage extension together
     * with two flags.
     */
    fun loadImage(image: String) {
        findViewById<ImageView>(R.id.messageImage).loadImage(
            context,
            image,
            ResourcesCompat.getDrawable(resources, R.drawable.ic_profile_placeholder, null),
            true,
            true
        )
    }

    fun setAuthor(author: String) {
        findViewById<TextView>(R.id.messageAuthor).text = author
        // Setting an author always shows it, even after initLayout(true) has hidden it.
        findViewById<TextView>(R.id.messageAuthor).visibility = VISIBLE
    }
}
