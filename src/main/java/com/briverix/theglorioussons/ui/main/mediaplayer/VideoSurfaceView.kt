/*
 * A SurfaceView that measures itself to keep the video's aspect ratio within the space its parent
 * offers. The video size comes either from setVideoSize or from MediaPlayer, through
 * onVideoSizeChanged, since the view is registered as that listener. onMeasure reads those stored
 * dimensions and fits them to the width and height measure specs.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

class VideoSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), MediaPlayer.OnVideoSizeChangedListener {

    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Only stores the size; no layout is requested, so the size takes effect at the next measure
     * pass.
     */
    fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Until both video dimensions are positive, these default sizes are used unchanged.
        var width = View.getDefaultSize(this.videoWidth, widthMeasureSpec)
        var height = View.getDefaultSize(this.videoHeight, heightMeasureSpec)
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            val widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec)
            val widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec)
            val heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec)
            val heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec)
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize
                height = heightSpecSize
                // The two sides are cross-multiplied to compare the ratios without division.
                // Example: a 1080x1080 box and 1920x1080 video give 1920*1080 > 1080*1080, so
                // height becomes 1080*1080/1920 = 607, with integer division.
                if (this.videoWidth * height < width * this.videoHeight) {
                    width = height * this.videoWidth / this.videoHeight
                } else if (this.videoWidth * height > width * this.videoHeight) {
                    height = width * this.videoHeight / this.videoWidth
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize
                // Height follows the ratio from the exact width. An AT_MOST cap clips height
                // without shrinking width, so the ratio can change.
                height = width * this.videoHeight / this.videoWidth
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                height = heightSpecSize
                width = height * this.videoWidth / this.videoHeight
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize
                }
            } else {
                // With no exact side, the view starts at the native video size and shrinks to the
                // height limit first, then to the width limit. Each shrink recomputes the other
                // side from the ratio.
                width = this.videoWidth
                height = this.videoHeight
                if (heightSpecMode == View.MeasureSpec.AT_MOST && this.videoHeight > heightSpecSize) {
                    height = heightSpecSize
                    width = height * this.videoWidth / this.videoHeight
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize
                    height = width * this.videoHeight / this.videoWidth
                }
            }
        }
        this.setMeasuredDimension(width, height)
    }

    /**
     * Reads the size from mp rather than from the parameters. A zero size, meaning no video track
     * or a size not yet known, leaves the surface and the layout untouched.
     */
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        this.videoWidth = mp.videoWidth
        this.videoHeight = mp.videoHeight
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            // Fixes the surface buffer at the video's pixel size. requestLayout then runs
            // onMeasure again with the new ratio.
            this.holder.setFixedSize(this.videoWidth, this.videoHeight)
            this.requestLayout()
        }
    }
}
