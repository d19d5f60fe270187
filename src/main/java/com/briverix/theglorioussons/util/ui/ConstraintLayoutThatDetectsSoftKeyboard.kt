/*
 * Guesses soft keyboard visibility on every measure pass and reports it to the listener before
 * measuring normally. No callback is made until softKeyboardListener is set, and the same value
 * may be reported on every pass.
 */
package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class ConstraintLayoutThatDetectsSoftKeyboard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttribute: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttribute) {

    lateinit var softKeyboardListener: SoftKeyboardListener

    interface SoftKeyboardListener {
        fun onSoftKeyboardVisibilityChanged(isVisible: Boolean)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        Rect().apply {
            (context as? AppCompatActivity)?.window?.decorView?.getWindowVisibleDisplayFrame(this)
        }.also { r ->
            val statusBarHeight = r.top
            val realScreenSize = Point().apply {
                (context as? AppCompatActivity)?.windowManager?.defaultDisplay?.getSize(this)
            }
            // E.g. a display height of 2000, a status bar of 60 and an offered height of 1100 give
            // 840, read as visible. If the context is not an AppCompatActivity, both sizes stay 0
            // and the result is negative.
            val keyboardHeight = realScreenSize.y - statusBarHeight - height

            if (::softKeyboardListener.isInitialized) {
                softKeyboardListener.onSoftKeyboardVisibilityChanged(keyboardHeight > 200) //approximate
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
