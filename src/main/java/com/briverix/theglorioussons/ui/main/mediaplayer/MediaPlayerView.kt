/*
 * Hosts a media player panel that slides up over the screen, can be dragged down or collapsed, and
 * switches between a portrait layout and a full-screen layout. The host feeds playback state in
 * through the setters (titles, times, seek-bar range and progress, play/pause icon, cover photo,
 * video size) and gets user actions back through the registered lambdas. Two flags steer most of
 * the code: isInFullScreen picks the constraint layout and lets taps toggle the controls, and
 * isLiveEvent overlays the controls on the video, pins the seek bar as full and disabled, and
 * shows the chat fragment. All slide animations use translationY, and handleCurrentTranslationY
 * cross-fades the top controls strip with the main layout as the panel nears its collapsed
 * position. A single Handler hides the controls after a delay, but only while full screen or live.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentContainerView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.bumptech.glide.Glide
import com.google.android.gms.cast.framework.CastButtonFactory

/**
 * FrameLayout that inflates layout_media_player into itself and finds its children by id on every
 * call rather than caching them.
 */
class MediaPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs) {

    /**
     * Set true by showView on a fresh open (no drag offset) and false as soon as the close
     * animation starts, so it reads false while the panel is still sliding away.
     */
    var isMediaPlayerOpened = false
    /**
     * Toggled by the full-screen icon and cleared by resetToPortrait; it selects the branch in
     * handleOrientationChange, turns off drag-to-collapse and turns taps into control toggles.
     */
    private var isInFullScreen = false
    /**
     * Pixel amount subtracted from the view height to get the collapsed translation; e.g. height
     * 1000 and threshold 200 give a collapsed translationY of 800.
     */
    private var collapseBottomThreshold = 0
    /**
     * Set only through setIsLiveEvent, which also rebuilds the controls layout and touch handling;
     * assigning it any other way would skip that.
     */
    private var isLiveEvent = false

    /**
     * Replaced with a fresh Handler on each timer start; null means no hide is pending.
     */
    private var hideControlsTimer: Handler? = null

    /**
     * Pushed in by the host; the view does not detect the keyboard itself, so a stale value
     * changes what the collapse button and a small drag do.
     */
    private var isSoftKeyboardVisible = false


    /**
     * Host callbacks; each is optional and is skipped when unset.
     */
    private var onViewCollapsed: (() -> Unit)? = null
    private var onViewClosed: (() -> Unit)? = null
    private var onChangeOrientation: ((shouldBeFullScreen: Boolean) -> Unit)? = null
    private var onCloseSoftKeyboard: (() -> Unit)? = null

    init {
        // Attaches the inflated layout to this view, so every findViewById below searches that
        // layout.
        inflate(context, R.layout.layout_media_player, this)

        findViewById<ImageView>(R.id.mediaPlayerCloseImage).setOnClickListener {
            // The keyboard callback runs before the close animation starts.
            onCloseSoftKeyboard?.invoke()
            closeView()
        }
        findViewById<ImageView>(R.id.mediaPlayerCollapseImage).setOnClickListener {
            // The first tap dismisses a visible keyboard; only a tap with the keyboard hidden
            // collapses the panel.
            closeKeyboardOrCollapseView()
        }

        findViewById<ImageView>(R.id.mediaPlayerFullScreenIcon).setOnClickListener {
            // Flips the mode first, because both layout methods and the timer read isInFullScreen.
            isInFullScreen = !isInFullScreen
            handleOrientationChange()
            // Runs after the orientation layout because each method clones the current constraints
            // and applies its own changes on top of them.
            handleLiveEventMediaPlayerControlsIfNeeded()
            onChangeOrientation?.invoke(isInFullScreen)
            // Starts auto-hide in full screen or live mode; in portrait non-live it returns at
            // once.
            startHideControlsTimer()
        }

        with(context.applicationContext) {
            // Wires the cast button to the Cast framework using the application context.
            CastButtonFactory.setUpMediaRouteButton(this, findViewById<MediaRouteButton>(R.id.buttonCast))
        }

        setupDragTouchListener()
    }

    /**
     * Shows the cast overlay text while casting and removes it from layout otherwise.
     */
    fun handleCastConnected(isCastConnected: Boolean) {
        findViewById<TextView>(R.id.mediaPlayerCastView).visibility =
            if (isCastConnected) View.VISIBLE else View.GONE
    }

    fun setIsSoftKeyboardVisible(isSoftKeyboardVisible: Boolean) {
        this.isSoftKeyboardVisible = isSoftKeyboardVisible
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setIsLiveEvent(isLiveEvent: Boolean) {
        this.isLiveEvent = isLiveEvent

        handleLiveEventMediaPlayerControlsIfNeeded()
        setSurfaceViewTouchListenerIfNeeded()
        showControlViews()
        startHideControlsTimer()
    }

    /**
     * Shared by the collapse button; the keyboard check reads the externally set flag.
     */
    private fun closeKeyboardOrCollapseView() {
        if (isSoftKeyboardVisible) {
            onCloseSoftKeyboard?.invoke()
        } else {
            collapseView()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setSurfaceViewTouchListenerIfNeeded() {
        if (isLiveEvent) {
            findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).setOnTouchListener { _, event ->
                when (event.action) {
                    // Only the finger-up event matters; the visibility of the controls background
                    // is the toggle's state.
                    MotionEvent.ACTION_UP -> {
                        if (findViewById<View>(R.id.mediaPlayerControlsBackgroundView)?.isVisible == true) {
                            hideControlViews()
                        } else {
                            showControlViews()
                            startHideControlsTimer()
                        }
                    }
                }
                // Consumes every event, so gestures that start on the video in live mode are
                // handled here and do not reach the panel's drag listener.
                true
            }
        } else {
            findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).setOnTouchListener(null)
        }
    }

    fun setCollapseBottomThreshold(collapseBottomThreshold: Int) {
        this.collapseBottomThreshold = collapseBottomThreshold
    }

    fun setOnViewCollapsedListener(onViewCollapsed: () -> Unit) {
        this.onViewCollapsed = onViewCollapsed
    }

    fun setOnViewClosedListener(onViewClosed: () -> Unit) {
        this.onViewClosed = onViewClosed
    }

    fun setOnChangeOrientationListener(onChangeOrientation: (shouldBeFullScreen: Boolean) -> Unit) {
        this.onChangeOrientation = onChangeOrientation
    }

    fun setOnCloseSoftKeyboardListener(onCloseSoftKeyboard: () -> Unit) {
        this.onCloseSoftKeyboard = onCloseSoftKeyboard
    }

    /**
     * True only while full screen, telling the host that resetToPortrait has work to do.
     */
    fun shouldResetToPortrait() = isInFullScreen

    /**
     * Leaves full screen the same way the icon does but without starting the hide timer;
     * handleOrientationChange cancels any pending one.
     */
    fun resetToPortrait() {
        isInFullScreen = false
        // As the full screen icon does: the live-event constraints go back over the portrait ones.
        handleOrientationChange()
        handleLiveEventMediaPlayerControlsIfNeeded()
        onChangeOrientation?.invoke(isInFullScreen)
    }

    /**
     * The same name goes to both the playlist name label and the media title label.
     */
    fun setMediaPlayerPlaylistName(name: String) {
        findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).text = name
        findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = name
    }

    /**
     * For live events the date label is removed; otherwise only its text is set, and a null date
     * leaves the label empty.
     */
    fun setMediaPlayerPlaylistDate(date: String?) {
        if (isLiveEvent) {
            findViewById<TextView>(R.id.mediaPlayerPlaylistDetailsDateTextView).visibility =
                View.GONE
        } else {
            findViewById<TextView>(R.id.mediaPlayerPlaylistDetailsDateTextView).text = date
        }
    }

    /**
     * Registers the same callback on two seek bars: the one found from the root and the one inside
     * the top controls strip.
     */
    fun setSeekBarChangeListener(onSeekChanged: (progress: Int, fromUser: Boolean) -> Unit) {
        findViewById<SeekBar>(R.id.mediaPlayerSeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                onSeekChanged(progress, fromUser)
                // User drags on this bar restart the auto-hide delay so controls stay up while
                // seeking; programmatic progress updates do not.
                if (fromUser) {
                    startHideControlsTimer()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        val controlLayout = findViewById<View>(R.id.mediaPlayerTopControlsLayout)
        // The top strip's bar forwards changes but does not touch the hide timer.
        controlLayout.findViewById<SeekBar>(R.id.mediaPlayerSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    onSeekChanged(progress, fromUser)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
    }

    fun setPlayOrPauseButton(isPlaying: Boolean) {
        // Playing shows the pause icon and paused shows the play icon, on both the main button and
        // the top strip's button.
        val drawableRes =
            if (isPlaying) R.drawable.ic_pause_with_ripple else R.drawable.ic_play_with_ripple

        findViewById<ImageView>(R.id.mediaPlayerPlayButton).setImageResource(
            drawableRes
        )
        val controlLayout = findViewById<View>(R.id.mediaPlayerTopControlsLayout)
        controlLayout.findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage).setImageResource(
            drawableRes
        )
    }

    fun setMediaPlayerTotalDuration(duration: String) {
        findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text = duration
    }

    /**
     * Live mode ignores the progress text: the total label reads the live string and the current
     * time and divider are removed. A reset writes progress as the current time and the reset
     * string as the total; otherwise only the current time changes.
     */
    fun setMediaPlayerProgress(progress: String, isReset: Boolean = false) {
        if (isLiveEvent) {
            findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text =
                context.getString(R.string.live)
            findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).visibility = View.GONE
            findViewById<View>(R.id.mediaPlayerTimersDividerView).visibility = View.GONE
        } else if (isReset) {
            findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).text = progress
            findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text =
                context.getString(R.string.timer_reset_value)
        } else {
            findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).text = progress
        }
    }

    /**
     * Live mode fixes the max at 1 so that progress 1 (set in setMediaPlayerSeekBarProgress) draws
     * both bars as full.
     */
    fun setMediaPlayerSeekBarDuration(duration: Int) {
        if (isLiveEvent) {
            findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = 1
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max =
                1
        } else {
            findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = duration
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max =
                duration
        }
    }

    /**
     * Live mode pins both bars at 1 and disables them; otherwise it copies progress to both and
     * enables them, so calling this again after a mode change restores seeking.
     */
    fun setMediaPlayerSeekBarProgress(progress: Int) {
        if (isLiveEvent) {
            findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress = 1
            findViewById<SeekBar>(R.id.mediaPlayerSeekBar).isEnabled = false
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).isEnabled =
                false
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress =
                1
        } else {
            findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress = progress
            findViewById<SeekBar>(R.id.mediaPlayerSeekBar).isEnabled = true
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).isEnabled =
                true
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress =
                progress
        }
    }

    /**
     * The main button also restarts the auto-hide delay; the top strip's play/pause image only
     * forwards the click.
     */
    fun setMediaPlayerPlayButtonClickListener(mediaPlayerPlayButtonClicked: () -> Unit) {
        findViewById<ImageView>(R.id.mediaPlayerPlayButton).setOnClickListener {
            mediaPlayerPlayButtonClicked()
            startHideControlsTimer()
        }

        findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage).setOnClickListener {
            mediaPlayerPlayButtonClicked()
        }
    }

    /**
     * Both skip buttons restart the auto-hide delay after forwarding the click.
     */
    fun setMediaPlayerSkipFifteenForwardButtonClickListener(
        mediaPlayerSkipFifteenForwardButtonClicked: () -> Unit
    ) {
        findViewById<ImageView>(R.id.mediaPlayerSkipFifteenForwardButton).setOnClickListener {
            mediaPlayerSkipFifteenForwardButtonClicked()
            startHideControlsTimer()
        }
    }

    fun setMediaPlayerSkipFifteenBackwardButtonClickListener(
        mediaPlayerSkipFifteenBackwardButtonClicked: () -> Unit
    ) {
        findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).setOnClickListener {
            mediaPlayerSkipFifteenBackwardButtonClicked()
            startHideControlsTimer()
        }
    }


    /**
     * INVISIBLE keeps the surface's layout space while hiding its content; shouldClear true hides
     * it and false shows it.
     */
    fun clearSurfaceView(shouldClear: Boolean) {
        findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).visibility =
            if (shouldClear) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Inverse sense of clearSurfaceView: true shows the surface.
     */
    fun setMediaPlayerSurfaceVisibility(isVisible: Boolean) {
        findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).visibility =
            if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * A null or empty URL removes the cover image from layout; otherwise Glide loads it
     * asynchronously and the view becomes visible at once.
     */
    fun setMediaPlayerCoverPhoto(photoUrl: String?) {
        findViewById<ImageView>(R.id.mediaPlayerCoverPhoto).visibility = if (photoUrl.isNullOrEmpty()) {
            View.GONE
        } else {
            Glide.with(this)
                .load(photoUrl)
                .into(findViewById(R.id.mediaPlayerCoverPhoto))
            View.VISIBLE
        }
    }

    fun setVideoDimensions(height: Int, width: Int) {
        // Passes the values to the surface in height, width order.
        findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).setVideoSize(height, width)
    }

    /**
     * Opens or reopens the panel. A zero intermediateStateTranslationY means a fresh open from
     * below the screen; any other value means a drag release, and the animation continues from
     * that offset. isCollapsed true ends at the collapsed translation instead of 0.
     */
    fun showView(isCollapsed: Boolean, intermediateStateTranslationY: Float = 0f) {
        // Starts fully showing the main layout with the top strip transparent;
        // handleCurrentTranslationY fades them back during the animation.
        findViewById<View>(R.id.mediaPlayerTopControlsLayout).alpha = 0f
        findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout).alpha = 1f
        if (intermediateStateTranslationY == 0f) {
            // Kept INVISIBLE until the posted block runs so the panel is laid out without flashing
            // at translation 0 before the slide starts.
            this.visibility = View.INVISIBLE
            isMediaPlayerOpened = true
        }
        // A live event's chat, hidden by collapsing, comes back with the open player.
        if (isLiveEvent && !isCollapsed) findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility = View.VISIBLE
        // Slides the view in from the bottom (or from the current drag position) once it is laid out
        post {
            visibility = View.VISIBLE
            // E.g. height 1000 and threshold 200: a collapsed target is 800, an expanded one is 0.
            val targetTranslationY =
                if (isCollapsed) (height - collapseBottomThreshold).toFloat() else 0f
            ObjectAnimator.ofFloat(
                this,
                TRANSLATION_Y_PROPERTY,
                if (intermediateStateTranslationY == 0f) height.toFloat() else intermediateStateTranslationY,
                targetTranslationY
            ).apply {
                duration = TRANSLATION_DURATION
                // Each frame feeds the current offset into the cross-fade so the top strip tracks
                // the slide.
                addUpdateListener {
                    (it.getAnimatedValue(TRANSLATION_Y_PROPERTY) as? Float)?.let { currentTranslationY ->
                        handleCurrentTranslationY(currentTranslationY)
                    }
                }
                start()
            }
        }
    }

    /**
     * Slides from the given offset (0 from the button, the drag position on a release) to the
     * collapsed translation, then hides the panel.
     */
    fun collapseView(intermediateStateTranslationY: Float = 0f) {
        ObjectAnimator.ofFloat(
            this,
            TRANSLATION_Y_PROPERTY,
            intermediateStateTranslationY,
            (height - collapseBottomThreshold).toFloat()
        ).apply {
            duration = TRANSLATION_DURATION

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                // The host is told first, then chat, top strip and the whole panel are removed
                // from layout; translationY stays at the collapsed value until showView animates
                // it again.
                override fun onAnimationEnd(animation: Animator) {
                    onViewCollapsed?.invoke()
                    findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility =
                        View.GONE
                    findViewById<View>(R.id.mediaPlayerTopControlsLayout).visibility = View.GONE
                    visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })

            addUpdateListener {
                (it?.getAnimatedValue(TRANSLATION_Y_PROPERTY) as? Float)?.let { currentTranslationY ->
                    handleCurrentTranslationY(currentTranslationY)
                }
            }

            start()
        }
    }

    /**
     * Hides and shows act on the same four skip images together.
     */
    fun hideSkipButtons() {
        findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = View.GONE
        findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = View.GONE
        findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).visibility = View.GONE
        findViewById<ImageView>(R.id.mediaPlayerSkipFifteenForwardButton).visibility = View.GONE
    }

    fun showSkipButtons() {
        findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mediaPlayerSkipFifteenForwardButton).visibility = View.VISIBLE
    }

    /**
     * Acts on both seek bars: the root one and the top strip's.
     */
    fun hideSeekBars() {
        findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = View.GONE
        findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility =
            View.GONE
    }

    fun showSeekBars() {
        findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = View.VISIBLE
        findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility =
            View.VISIBLE
    }

    /**
     * Maps translationY to the cross-fade. With span = height - collapseBottomThreshold, fading
     * starts at 80% of the span. E.g. span 800 gives a start of 640; at translationY 720 the top
     * strip's alpha is (720 - 640) / (800 - 640) = 0.5 and the main layout's is 1 - 0.5 + 0.2 =
     * 0.7. Below the start nothing changes.
     */
    private fun handleCurrentTranslationY(translationY: Float) {
        val alphaChangeThreshold =
            ((height - collapseBottomThreshold) * COLLAPSE_PERCENTAGE_THRESHOLD) / 100

        if (translationY >= alphaChangeThreshold) {
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).alpha =
                (translationY - alphaChangeThreshold) / (height - collapseBottomThreshold - alphaChangeThreshold)
            findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout).alpha =
                1 - findViewById<View>(R.id.mediaPlayerTopControlsLayout).alpha + 0.2f
        }
    }

    /**
     * Slides from 0 to one full height down, then removes the top strip and the panel from layout.
     */
    private fun closeView() {
        ObjectAnimator.ofFloat(this, TRANSLATION_Y_PROPERTY, 0f, height.toFloat()).apply {
            duration = TRANSLATION_DURATION
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The host learns of the close at the start of the animation, not after it
                    // finishes.
                    isMediaPlayerOpened = false
                    onViewClosed?.invoke()
                }

                override fun onAnimationEnd(animation: Animator) {
                    findViewById<View>(R.id.mediaPlayerTopControlsLayout).visibility = View.GONE
                    visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })

            start()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupDragTouchListener() {
        var actionDownStartY = 99999f
        var isDragFromTop = false

        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isDragFromTop = false
                    // Raw screen coordinates, so later differences are finger travel in pixels
                    // whatever the panel's current translation.
                    actionDownStartY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    // While the keyboard is up, a downward drag of more than 50 and less than 600
                    // pixels asks the host to close it; this can fire on every move event in that
                    // range.
                    if (isSoftKeyboardVisible && event.rawY - actionDownStartY > SOFT_KEYBOARD_DRAG_THRESHOLD && event.rawY - actionDownStartY < DRAG_THRESHOLD) {
                        onCloseSoftKeyboard?.invoke()
                    }

                    // Dragging counts only when moving down, when the gesture started above the
                    // video surface's bottom edge (its y plus height), and when not in full
                    // screen.
                    if (event.rawY > actionDownStartY && actionDownStartY < (findViewById<VideoSurfaceView>(
                            R.id.mediaPlayerSurfaceView
                        ).y + findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).height) && !isInFullScreen
                    ) {
                        isDragFromTop = true

                        // Clamps at the collapsed offset: with height 1000 and threshold 200, a
                        // 900-pixel drag still sets translationY to 800.
                        if (event.rawY - actionDownStartY > height - collapseBottomThreshold) {
                            translationY = (height - collapseBottomThreshold).toFloat()
                            handleCurrentTranslationY(translationY)
                            return@setOnTouchListener false
                        }

                        // The panel follows the finger 1:1, e.g. a 300-pixel drag sets
                        // translationY to 300.
                        translationY = event.rawY - actionDownStartY
                        handleCurrentTranslationY(translationY)
                        return@setOnTouchListener false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // In full screen a finger-up only toggles the controls and never collapses.
                    if (isInFullScreen) {
                        if (findViewById<View>(R.id.mediaPlayerControlsBackgroundView)?.isVisible == true) {
                            hideControlViews()
                        } else {
                            showControlViews()
                            startHideControlsTimer()
                        }
                        return@setOnTouchListener true
                    }

                    // Taps and drags that did not qualify above do not move the panel.
                    if (!isDragFromTop) {
                        return@setOnTouchListener true
                    }
                    // Travel past 600 pixels collapses from the current offset; shorter releases
                    // spring back open from the current offset.
                    if (event.rawY - actionDownStartY > DRAG_THRESHOLD) {
                        collapseView(translationY)
                    } else {
                        showView(false, translationY)
                    }
                }
            }

            return@setOnTouchListener true
        }
    }

    /**
     * Runs only in full screen or live mode. Clears any pending hide on the old Handler before
     * creating a new one, so repeated calls extend the delay rather than stacking hides. The
     * no-argument Handler uses the calling thread's looper.
     */
    private fun startHideControlsTimer() {
        if (!isInFullScreen && !isLiveEvent) return
        hideControlsTimer?.removeCallbacksAndMessages(null)
        hideControlsTimer = Handler()
        hideControlsTimer?.postDelayed({
            hideControlViews()
        }, CONTROL_VIEWS_VISIBILITY_DURATION)
    }

    /**
     * Drops any pending hide and forgets the Handler; used when leaving full screen or live mode
     * so controls are not hidden later.
     */
    private fun cancelHideControlsTimer() {
        hideControlsTimer?.removeCallbacksAndMessages(null)
        hideControlsTimer = null
    }

    /**
     * Shows the seek bar, controls row, total time and full-screen icon. The dark background stays
     * only for live events; non-live turns it off again and shows the current time and divider,
     * which live mode keeps hidden.
     */
    private fun showControlViews() {
        findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = View.VISIBLE
        findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.mediaPlayerBottomControlsLayout).visibility = View.VISIBLE

        if (!isLiveEvent) {
            findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = View.GONE
            findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).visibility = View.VISIBLE
            findViewById<View>(R.id.mediaPlayerTimersDividerView).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mediaPlayerFullScreenIcon).visibility = View.VISIBLE
    }

    private fun hideControlViews() {
        // Cancels the timer too, so a manual hide leaves no pending hide to run later.
        hideControlsTimer?.removeCallbacksAndMessages(null)
        hideControlsTimer = null

        findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mediaPlayerBottomControlsLayout).visibility = View.GONE

        findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).visibility = View.GONE
        findViewById<View>(R.id.mediaPlayerTimersDividerView).visibility = View.GONE
        findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).visibility = View.GONE
        findViewById<ImageView>(R.id.mediaPlayerFullScreenIcon).visibility = View.GONE
        findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = View.GONE
    }

    /**
     * Rebuilds the layout from a clone of the current constraints, so changes already applied
     * elsewhere carry over except where they are overwritten here.
     */
    private fun handleOrientationChange() {
        val constraints = ConstraintSet()
        constraints.clone(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))

        if (isInFullScreen) {
            // The seek bar loses its top link to the surface and sits 20 pixels up from its bottom
            // constraint.
            constraints.clear(R.id.mediaPlayerSeekBar, ConstraintSet.TOP)
            constraints.setMargin(R.id.mediaPlayerSeekBar, ConstraintSet.BOTTOM, 20)

            constraints.setMargin(R.id.mediaPlayerSurfaceView, ConstraintSet.TOP, 0)

            // The surface spans the parent horizontally and, with MATCH_PARENT below, fills the
            // panel.
            constraints.connect(
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            constraints.connect(
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )

            // The current time and full-screen icon move to sit just above the seek bar.
            constraints.connect(
                R.id.mediaPlayerCurrentTimeTextView,
                ConstraintSet.BOTTOM,
                R.id.mediaPlayerSeekBar,
                ConstraintSet.TOP
            )

            constraints.connect(
                R.id.mediaPlayerFullScreenIcon,
                ConstraintSet.BOTTOM,
                R.id.mediaPlayerSeekBar,
                ConstraintSet.TOP
            )

            // The controls row is anchored to the top of the parent; for live events the
            // constraints applied after this put it back on the surface.
            constraints.connect(
                R.id.mediaPlayerBottomControlsLayout,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))

            findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).updateLayoutParams {
                height = MATCH_PARENT
                width = MATCH_PARENT
            }
            // The dark background, which also serves as the shown-state flag for tap toggling,
            // starts visible; close/collapse buttons, chat and playlist views are removed.
            findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mediaPlayerCollapseImage).visibility = View.GONE
            findViewById<ImageView>(R.id.mediaPlayerCloseImage).visibility = View.GONE

            findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility = View.GONE

            findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mediaPlayerPlaylistDetailsLayout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.mediaPlayerPlaylistRecyclerView).visibility = View.GONE

        } else {
            // Back in portrait, pending hides are cancelled so the controls stay visible.
            cancelHideControlsTimer()
            // Removes the surface's end link and the controls row's top link set in full screen.
            constraints.clear(R.id.mediaPlayerSurfaceView, ConstraintSet.END)

            constraints.clear(R.id.mediaPlayerBottomControlsLayout, ConstraintSet.TOP)

            // The seek bar hangs under the surface, and the time and full-screen icon sit on the
            // surface's bottom edge.
            constraints.connect(
                R.id.mediaPlayerSeekBar,
                ConstraintSet.TOP,
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.BOTTOM
            )
            constraints.connect(
                R.id.mediaPlayerCurrentTimeTextView,
                ConstraintSet.BOTTOM,
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.BOTTOM
            )

            constraints.connect(
                R.id.mediaPlayerFullScreenIcon,
                ConstraintSet.BOTTOM,
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.BOTTOM
            )

            // Restores the portrait margins, replacing the full-screen 20 and 0.
            constraints.setMargin(R.id.mediaPlayerSeekBar, ConstraintSet.BOTTOM, 0)
            constraints.setMargin(R.id.mediaPlayerSurfaceView, ConstraintSet.TOP, 6)
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))
            // Shows all controls, then removes the background that showControlViews may leave
            // visible in live mode.
            showControlViews()
            findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = View.GONE
            // Height 0 makes the surface size itself from its constraints, as ConstraintLayout
            // treats 0 as match-constraint.
            findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).updateLayoutParams {
                height = 0
                width = MATCH_PARENT
            }

            findViewById<ImageView>(R.id.mediaPlayerCollapseImage).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mediaPlayerCloseImage).visibility = View.VISIBLE
            // Chat comes back only for live events; non-live playback keeps it hidden.
            if (isLiveEvent) {
                findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility =
                    View.VISIBLE
            }

            // Playlist name, details and list return, as in full screen they were removed.
            findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.mediaPlayerPlaylistDetailsLayout).visibility =
                View.VISIBLE
            findViewById<RecyclerView>(R.id.mediaPlayerPlaylistRecyclerView).visibility =
                View.VISIBLE
        }
    }

    /**
     * Places the controls row for the current mode on a clone of the current constraints.
     */
    private fun handleLiveEventMediaPlayerControlsIfNeeded() {
        val constraints = ConstraintSet()
        constraints.clone(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))
        if (isLiveEvent) {
            // Live: all four edges of the controls row are linked to the surface's edges,
            // overlaying it centered on the video.
            constraints.connect(
                R.id.mediaPlayerBottomControlsLayout,
                ConstraintSet.TOP,
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.TOP
            )
            constraints.connect(
                R.id.mediaPlayerBottomControlsLayout,
                ConstraintSet.BOTTOM,
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.BOTTOM
            )
            constraints.connect(
                R.id.mediaPlayerBottomControlsLayout,
                ConstraintSet.START,
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.START
            )
            constraints.connect(
                R.id.mediaPlayerBottomControlsLayout,
                ConstraintSet.END,
                R.id.mediaPlayerSurfaceView,
                ConstraintSet.END
            )

            constraints.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))
        } else {
            // Non-live: auto-hide is turned off because the controls stay visible outside live
            // mode.
            cancelHideControlsTimer()

            // In portrait the row sits below the playlist list and spans the parent; in full
            // screen the constraints from handleOrientationChange are kept.
            if (!isInFullScreen) {
                constraints.connect(
                    R.id.mediaPlayerBottomControlsLayout,
                    ConstraintSet.TOP,
                    R.id.mediaPlayerPlaylistRecyclerView,
                    ConstraintSet.BOTTOM
                )
                constraints.connect(
                    R.id.mediaPlayerBottomControlsLayout,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
                constraints.connect(
                    R.id.mediaPlayerBottomControlsLayout,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
                constraints.connect(
                    R.id.mediaPlayerBottomControlsLayout,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
            }
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))
            if (!isInFullScreen) {
                // Portrait non-live also removes the background and restores the match-constraint
                // surface size, undoing the live layout.
                findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = View.GONE
                findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).updateLayoutParams {
                    height = 0
                    width = MATCH_PARENT
                }
            }
        }
    }

    companion object {
        /**
         * Finger travel in raw pixels past which a released drag collapses the panel.
         */
        private const val DRAG_THRESHOLD = 600
        /**
         * Minimum downward travel in pixels before a drag asks to close the keyboard.
         */
        private const val SOFT_KEYBOARD_DRAG_THRESHOLD = 50
        /**
         * Milliseconds for the open, collapse and close slides.
         */
        private const val TRANSLATION_DURATION = 500L
        /**
         * Percent of the collapse distance at which the cross-fade starts.
         */
        private const val COLLAPSE_PERCENTAGE_THRESHOLD = 80f
        /**
         * Milliseconds before controls auto-hide in full screen or live mode.
         */
        private const val CONTROL_VIEWS_VISIBILITY_DURATION = 3000L
        /**
         * Property name animated by ObjectAnimator and read back in the update listeners.
         */
        private const val TRANSLATION_Y_PROPERTY = "translationY"
    }
}
