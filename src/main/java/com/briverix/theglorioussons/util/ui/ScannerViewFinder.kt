/*
 * Draws a barcode scanner viewfinder: a mask outside the framing rectangle, then either the
 * captured result bitmap inside it or a white stroked border. While no result is shown, both lists
 * of possible result points are emptied and the frame area is redrawn after ANIMATION_DELAY, so
 * the view keeps refreshing.
 */
package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.convertDpToPixel
import com.journeyapps.barcodescanner.ViewfinderView

class ScannerViewFinder(
    context: Context,
    attrs: AttributeSet,
) : ViewfinderView(context, attrs) {
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.white)
        strokeWidth = convertDpToPixel(context, 4f)
    }
    public override fun onDraw(canvas: Canvas) {
        // Recomputes the framing rectangle from the current size; without one, nothing is drawn,
        // not even the mask.
        refreshSizes()
        val frame = framingRect ?: return
        val width = width
        val height = height
        paint.color = if (resultBitmap != null) resultColor else maskColor
        // The four bands cover the areas above, left of, right of and below the frame; the side
        // bands end and the bottom band starts at frame.bottom + 1.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top.toFloat(), paint)
        canvas.drawRect(0f, frame.top.toFloat(), frame.left.toFloat(), (frame.bottom + 1).toFloat(), paint)
        canvas.drawRect((frame.right + 1).toFloat(), frame.top.toFloat(), width.toFloat(), (frame.bottom + 1).toFloat(), paint)
        canvas.drawRect(0f, (frame.bottom + 1).toFloat(), width.toFloat(), height.toFloat(), paint)
        if (resultBitmap != null) {
            paint.alpha = CURRENT_POINT_OPACITY
            canvas.drawBitmap(resultBitmap!!, null, frame, paint)
        } else {
            if (lastPossibleResultPoints.isNotEmpty()) {
                lastPossibleResultPoints.clear()
            }
            if (possibleResultPoints.isNotEmpty()) {
                possibleResultPoints.clear()
            }

            canvas.drawRect(
                frame.left.toFloat(),
                frame.top.toFloat(),
                frame.right.toFloat(),
                frame.bottom.toFloat(),
                strokePaint
            )

            // Only the frame, grown by POINT_SIZE on each side, is invalidated.
            postInvalidateDelayed(
                ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE,
                frame.right + POINT_SIZE, frame.bottom + POINT_SIZE
            )
        }
    }
}
