/*
 * Shows an empty-state panel: the init block inflates the layout_empty layout into this
 * ConstraintLayout, and callers then fill its text and image through the setters, which look up
 * the child views by id on every call. Message and image colors default to color_light_60 when no
 * color resource is passed.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.ViewVisibility

class EmptyLayoutView @JvmOverloads constructor(
    context: Context,
    attrs:AttributeSet? = null,
    defStyle : Int = 0
) : ConstraintLayout(context,attrs,defStyle){

    init {
        // Attaches the inflated children to this view so the findViewById lookups below can find
        // them; every setter depends on this having run.
        inflate(context, R.layout.layout_empty,this)
    }

    fun setMessage(messageResource : Int, @ColorRes messageTextColor: Int = R.color.color_light_60){
        findViewById<TextView>(R.id.emptyLayoutText).text = context.getString(messageResource)
        findViewById<TextView>(R.id.emptyLayoutText).setTextColor(resources.getColor(messageTextColor,null))
    }

    fun setImage(imageResource : Int, @ColorRes imageTintColor: Int = R.color.color_light_60){
        findViewById<ImageView>(R.id.emptyLayoutImage).setImageResource(imageResource)
        // SRC_IN keeps the image's shape and alpha but replaces its colors with the tint color.
        findViewById<ImageView>(R.id.emptyLayoutImage).setColorFilter(ContextCompat.getColor(context, imageTintColor), PorterDuff.Mode.SRC_IN)
    }

    fun setImageVisibility(visibility : ViewVisibility){
        findViewById<ImageView>(R.id.emptyLayoutImage).visibility = visibility.value()
    }

}
