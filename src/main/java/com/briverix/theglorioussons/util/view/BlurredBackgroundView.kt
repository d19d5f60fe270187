/*
 * Blurs a drawable given through XML attributes and shows it as a background, with an optional
 * solid-colour overlay on top. The constructor inflates the layout, reads the five styled
 * attributes into fields, then runs blur on the image and, last, setupOverlay. That order lets
 * both steps see the values from XML rather than the defaults. The fields are read only during
 * construction, so nothing is recomputed afterwards.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.briverix.theglorioussons.R
import kotlinx.android.synthetic.main.layout_bg_blurred.view.*
import kotlin.math.roundToInt

class BlurredBackgroundView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defResStyle: Int = 0
) : FrameLayout(context, attributeSet, defResStyle) {

    private var image: Drawable? = null
    private var bitmapScale = DEFAULT_BITMAP_SCALE
    private var bitmapRadius = DEFAULT_BLUR_RADIUS
    private var overlayVisible = DEFAULT_OVERLAY_VISIBLE
    private var overlayColor = DEFAULT_OVERLAY_COLOR

    init {
        inflate(context, R.layout.layout_bg_blurred, this)
        val typedArray = context.theme.obtainStyledAttributes(
            attributeSet, R.styleable.BlackBoxBackgroundView, defResStyle, defResStyle
        )
        // The try/finally recycles the TypedArray even if reading an attribute throws; each getter
        // falls back to the companion default when its attribute is absent.
        try {
            image = typedArray.getDrawable(R.styleable.BlackBoxBackgroundView_image)
            bitmapScale = typedArray.getFloat(
                R.styleable.BlackBoxBackgroundView_bitmapScale,
                DEFAULT_BITMAP_SCALE
            )
            bitmapRadius = typedArray.getFloat(
                R.styleable.BlackBoxBackgroundView_bitmapRadius,
                DEFAULT_BLUR_RADIUS
            )
            overlayVisible = typedArray.getBoolean(
                R.styleable.BlackBoxBackgroundView_overlayVisible,
                DEFAULT_OVERLAY_VISIBLE
            )
            overlayColor = typedArray.getColor(
                R.styleable.BlackBoxBackgroundView_overlayColor,
                DEFAULT_OVERLAY_COLOR
            )
        } finally {
            typedArray.recycle()
        }

        // With no image attribute nothing is blurred and the image view keeps what the layout gave
        // it; when set, the drawable must be a BitmapDrawable for the cast to succeed.
        image?.let { image ->
            val bitmap = (image as BitmapDrawable).bitmap
            val blurredBitmap = blur(bitmap)

            imageBackground.setImageBitmap(blurredBitmap)
        }

        setupOverlay()
    }

    private fun blur(image: Bitmap): Bitmap {
        // Shrinks the source by bitmapScale before blurring, so with the default 0.2 a 1000x500
        // image becomes 200x100; filtering is off.
        val bitmapScaled = Bitmap.createScaledBitmap(
            image,
            (image.width * bitmapScale).roundToInt(),
            (image.height * bitmapScale).roundToInt(),
            false
        )
        // A copy of the scaled bitmap serves as the output buffer, giving the second allocation
        // the same size and config as the input.
        val outputBitmap = Bitmap.createBitmap(bitmapScaled)
        val renderScript = RenderScript.create(context)

        val blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        val inputAllocation = Allocation.createFromBitmap(renderScript, bitmapScaled)
        val outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap)
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so the bitmapRadius attribute
        // has to stay in that range.
        blur.setRadius(bitmapRadius)
        blur.setInput(inputAllocation)
        blur.forEach(outputAllocation)

        // forEach writes into the output allocation only; copyTo moves the result back into
        // outputBitmap's pixels.
        outputAllocation.copyTo(outputBitmap)
        // Frees the context's native resources, with the script and allocations made on it.
        renderScript.destroy()
        return outputBitmap
    }

    private fun setupOverlay() {
        // When hidden the overlay is GONE and overlayColor is not applied.
        if (overlayVisible) {
            imageOverlayView.visibility = View.VISIBLE
            imageOverlayView.setBackgroundColor(overlayColor)
        } else {
            imageOverlayView.visibility = View.GONE
        }
    }

    companion object {
        private const val DEFAULT_BITMAP_SCALE = 0.2f
        private const val DEFAULT_BLUR_RADIUS = 7.5f
        private const val DEFAULT_OVERLAY_VISIBLE = false
        private const val DEFAULT_OVERLAY_COLOR = 0
    }
}
