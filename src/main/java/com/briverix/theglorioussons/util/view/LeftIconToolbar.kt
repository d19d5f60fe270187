/*
 * Builds an app bar with a title and one clickable left icon from the inflated
 * toolbar_title_and_left_icon layout; callers set the title from a resource or a string, and the
 * icon with its click callback.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.google.android.material.appbar.AppBarLayout

class LeftIconToolbar @JvmOverloads constructor(
    context: Context,
    attrs : AttributeSet? = null,
    defAttrStyle : Int = 0
) : AppBarLayout(context,attrs,defAttrStyle) {

    init {
        inflate(context, R.layout.toolbar_title_and_left_icon,this)
    }

    fun setTitle(titleResource: Int){
        findViewById<TextView>(R.id.toolbarTitle).text = context.getString(titleResource)
    }

    fun setTitle(title: String?){
        // A null title shows an empty string, so the earlier title does not stay.
        findViewById<TextView>(R.id.toolbarTitle).text = title ?: ""
    }

    fun setIcon(iconResource : Int, onIconClicked: () -> Unit = {}){
        findViewById<ImageView>(R.id.toolbarIcon).setImageResource(iconResource)
        findViewById<ImageView>(R.id.toolbarIcon).setOnClickListener {
            onIconClicked()
        }
    }

}
