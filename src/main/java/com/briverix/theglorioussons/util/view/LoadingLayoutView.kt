/*
 * Wraps the inflated layout_loading layout in a FrameLayout whose visibility callers set from a
 * ViewVisibility value, through an overload beside the platform's Int-based setVisibility.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.ViewVisibility

class LoadingLayoutView @JvmOverloads constructor(
    context: Context,
    attrs : AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context,attrs,defStyleAttr){

    init {
        inflate(context, R.layout.layout_loading,this)
    }

    fun setVisibility(visibility: ViewVisibility){
        this.visibility = visibility.value()
    }
}
