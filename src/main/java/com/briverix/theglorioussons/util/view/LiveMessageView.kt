/*
 * Renders one live chat message as a profile image plus a single styled line of author name and
 * message text. Callers first store the verified flag, author and message through the setters,
 * which only save state, then call createMessage to build the spans and put them in the TextView;
 * nothing changes on screen until that call. Verified authors get a highlight color and a bubble
 * background with padding. The image is set separately by loadImage or setDefaultImage.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.convertDpToPixel
import com.briverix.theglorioussons.util.loadImage
import com.briverix.theglorioussons.util.ui.TypefaceSpan
import kotlin.math.roundToInt

class LiveMessageView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defResStyle: Int = 0
) : ConstraintLayout(context, attributeSet, defResStyle) {

    /**
     * These three fields hold the input between the setters and createMessage; they start as false
     * and empty strings.
     */
    private var isVerified = false
    private var author = ""
    private var message = ""

    init {
        inflate(context, R.layout.item_live_message_layout,this)
    }

    fun setIsVerifiedAccount(isVerified : Boolean){
        this.isVerified = isVerified
    }

    fun setAuthor(author : String?){
        // A null author is kept as an empty string, so the author span ranges below end at 0.
        this.author = author ?: ""
    }

    fun setMessage(message:String){
        this.message = message
    }

    fun createMessage(){

        // Runs first so the bubble background and padding match the current verified flag before
        // the new text is set.
        setArtistMessageBubbleIfNeeded()

        val author = SpannableString(author)
        author.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_light)),
            0,
            this.author.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The size is 18 with dip set to true, so it scales with screen density; the message text
        // uses 16.
        author.setSpan(
            AbsoluteSizeSpan(18, true),
            0,
            this.author.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ResourcesCompat.getFont(context, R.font.roboto_bold)?.let {
            author.setSpan(
                TypefaceSpan(it),
                0,
                this.author.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        // This color span is added after the first one over the same range, so its highlight or
        // light color is the one shown.
        if (isVerified) {
            author.setSpan(
                ForegroundColorSpan(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.color_highlight,
                        null
                    )
                ),
                0,
                this.author.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

        }else{
            author.setSpan(
                ForegroundColorSpan(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.color_light,
                        null
                    )
                ),
                0,
                this.author.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        val message = SpannableString(message)
        message.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_light)),
            0,
            this.message.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        message.setSpan(
            AbsoluteSizeSpan(16, true),
            0,
            this.message.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ResourcesCompat.getFont(
            context,
            R.font.roboto
        )?.let {
            message.setSpan(
                TypefaceSpan(
                    it
                ),
                0,
                this.message.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        // TextUtils.concat keeps each part's spans and shifts the message ones; for example author
        // "Ann" and message "hi" give "Ann hi" with author spans on 0 to 3 and message spans on 4
        // to 6.
        findViewById<TextView>(R.id.messageTextView).text = TextUtils.concat(
            author," ",
            message
        );
    }

    fun loadImage(image:String){
        // Passes the reference to the loadImage extension with the profile placeholder as its
        // placeholder drawable.
        findViewById<ImageView>(R.id.messageImageView).loadImage(
            context = context,
            reference = image,
            placeholder = ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_profile_placeholder,
                null
            ),
        )
    }

    fun setDefaultImage(){
        // Shows the profile placeholder directly, without loading anything.
        findViewById<ImageView>(R.id.messageImageView).setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_profile_placeholder,
                null
            )
        )
    }

    private fun setArtistMessageBubbleIfNeeded(){
        if (isVerified) {
            findViewById<TextView>(R.id.messageTextView).background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.bg_artist_live_message,
                    null
                )

            // The padding is 8 passed through convertDpToPixel and rounded to the nearest whole
            // pixel, then applied on all four sides.
            val padding = context.convertDpToPixel(8f).roundToInt()

            findViewById<TextView>(R.id.messageTextView).setPadding(
                padding,
                padding,
                padding,
                padding
            )
        } else {
            // Clearing background and padding here undoes earlier verified styling when the same
            // view later shows a non-verified message.
            findViewById<TextView>(R.id.messageTextView).background = null
            findViewById<TextView>(R.id.messageTextView).setPadding(
                0,
                0,
                0,
                0
            )
        }
    }

}
