/*
 * Builds an app bar with a title, a left icon and a right button from one inflated layout. Callers
 * set the background color, the title and each icon with its click callback; the right callback
 * receives the button view itself. Each setter finds its child by id on every call.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.Toolbar
import com.briverix.theglorioussons.R
import com.google.android.material.appbar.AppBarLayout

class LeftAndRightIconToolbar @JvmOverloads constructor(
    context: Context,
    attrs : AttributeSet? = null,
    defAttrStyle : Int = 0
) : AppBarLayout(context,attrs,defAttrStyle) {

    init {
        inflate(context,R.layout.toolbar_title_and_back_icon_and_button,this)
    }

    fun setToolbarColor(@ColorRes colorResource:Int){
        findViewById<Toolbar>(R.id.toolbarRoot).setBackgroundColor(context.getColor(colorResource))
    }

    fun setTitle(titleResource: Int){
        findViewById<TextView>(R.id.toolbarTitle).text = context.getString(titleResource)
    }

    fun setTitle(title: String?){
        // A null title clears the text rather than leaving the earlier title in place.
        findViewById<TextView>(R.id.toolbarTitle).text = title ?: ""
    }

    fun setLeftIcon(iconResource : Int, onIconClicked: () -> Unit = {}){
        findViewById<ImageView>(R.id.toolbarIcon).setImageResource(iconResource)
        findViewById<ImageView>(R.id.toolbarIcon).setOnClickListener {
            onIconClicked()
        }
    }

    fun setRightIcon(iconResource: Int, onIconClicked: (ImageView) -> Unit = {}){
        findViewById<ImageView>(R.id.toolbarButton).setImageResource(iconResource)
        // Setting a listener, even with the default no-op callback, replaces any listener set
        // earlier on this button.
        findViewById<ImageView>(R.id.toolbarButton).setOnClickListener {
            onIconClicked(findViewById(R.id.toolbarButton))
        }
    }

}
