package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * The RelativeLayout twin of ConstraintLayoutThatDetectsSoftKeyboard: a root layout that tells its
 * listener on each measure pass whether the soft keyboard seems to be shown.
 */
class RelativeLayoutThatDetectsSoftKeyboard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttribute: Int = 0
) : RelativeLayout(context, attributeSet, defStyleAttribute) {

    private var softKeyboardListener: SoftKeyboardListener? = null

    interface SoftKeyboardListener {
        fun onSoftKeyboardShown(isVisible: Boolean)
    }

    fun setSoftKeyboardListener(listener: SoftKeyboardListener) {
        softKeyboardListener = listener
    }

    /**
     * This runs on every measure pass, so the listener can get the same state many times.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val visibleFrame = Rect().apply {
            (context as? AppCompatActivity)?.window?.decorView?.getWindowVisibleDisplayFrame(this)
        }
        val screenSize = Point().apply {
            (context as? AppCompatActivity)?.windowManager?.defaultDisplay?.getSize(this)
        }
        // What the screen has left below the status bar and this layout is taken by the keyboard.
        // Outside an AppCompatActivity both values stay zero, so the result reports hidden.
        val keyboardHeight = screenSize.y - visibleFrame.top - height
        // The threshold is 200 raw pixels, as in the ConstraintLayout twin.
        softKeyboardListener?.onSoftKeyboardShown(keyboardHeight > 200)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
