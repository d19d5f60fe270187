/*
 * Displays an image loaded from a URL and, for memorabilia, lets the user delete it or report it
 * through a bottom sheet and a confirmation dialog. Callers build the intent with getStartIntent,
 * optionally after writing a bitmap with cacheBitmap so that its file Uri fills a transition view
 * while the URL loads. onCreate reads the config, bitmap and URL extras in that order, and a
 * shared-element enter listener swaps the transition view for the main image view when the
 * transition ends. Confirming the dialog passes the stored URL to the view model, and a true value
 * from its delete LiveData sets a result and closes the activity.
 */
package com.briverix.theglorioussons.ui.imagezoom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.transition.Transition
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.util.loadImage
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.showSimpleDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.activity_image_zoom.*
import java.io.File
import java.io.FileOutputStream

class ImageZoomActivity :
    BaseViewModelActivity<ImageZoomViewModel>(ImageZoomViewModel::class) {

    companion object {
        private const val IMAGE_URL_EXTRA = "ZoomImageActivity.IMAGE_URL_EXTRA"
        private const val IMAGE_BITMAP_EXTRA = "ZoomImageActivity.IMAGE_BITMAP_EXTRA"
        private const val IMAGE_CONFIG_EXTRA = "ZoomImageActivity.IMAGE_CONFIG_EXTRA"
        private const val TEMPORARY_IMAGE_NAME = "cachedImage"

        const val EXTRA_WAS_IMAGE_DELETED = "ZoomImageActivity.EXTRA_WAS_IMAGE_DELETED"

        /**
         * Passed to setResult as the result code, not as a request code, so callers must compare
         * it with the result code they receive.
         */
        const val WAS_DELETED_REQUEST_CODE = 2

        /**
         * image becomes the URL handed to loadImage, and leaving it out would close the activity.
         * A null bitmapUri skips the transition image, and a null config leaves the more button
         * without a listener.
         */
        fun getStartIntent(
            activity: Activity,
            image: String,
            bitmapUri: Uri?,
            imageZoomConfig: ImageZoomConfig? = null
        ): Intent {
            return Intent(activity, ImageZoomActivity::class.java).apply {
                putExtra(IMAGE_URL_EXTRA, image)
                putExtra(IMAGE_BITMAP_EXTRA, bitmapUri)
                putExtra(IMAGE_CONFIG_EXTRA, imageZoomConfig)
            }
        }

        /**
         * The file name is fixed, so each call overwrites the image cached by the previous call.
         * Any exception is logged and yields null instead of a Uri.
         */
        fun cacheBitmap(context: Context, bitmap: Bitmap): Uri? {
            try {
                val path = File(context.cacheDir, "BlackBox${File.separator}Cache")
                if (!path.exists()) {
                    path.mkdirs()
                }
                val file = File(path, "${TEMPORARY_IMAGE_NAME}.jpeg")
                val fOut = FileOutputStream(file)
                // Quality 100 is the highest JPEG setting, so the bitmap is written with the least
                // compression loss.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.close()
                return Uri.fromFile(file)
            } catch (e: Exception) {
                Log.e("ZoomImageActivity", "Saving received message failed with", e)
            }
            return null
        }
    }

    /**
     * Assigned only when the URL extra is present, which is why the dialog callback checks
     * isInitialized before reading it.
     */
    private lateinit var path: String

    @Parcelize
    data class ImageZoomConfig(
        val isMemorabilia: Boolean,
        val publicProfileId: String?,
        val isPublicProfile: Boolean?
    ) : Parcelable

    private fun handleImageZoomConfigExtra() {
        val imageZoomConfig = intent.getParcelableExtra<ImageZoomConfig>(IMAGE_CONFIG_EXTRA)
        // The more button becomes visible only when a config is given and isMemorabilia is true.
        imageZoomConfig?.let { config ->
            if (config.isMemorabilia) {
                zoomImageMore.visibility = View.VISIBLE
                setOnMoreButtonClickListener(config.isPublicProfile, config.publicProfileId)
            }
        }
    }

    private fun handleImageBitmapExtra() {
        // With a Uri, the zoom view keeps its layout visibility until the enter transition ends.
        // Without one there is nothing to animate, so the zoom view is shown at once.
        intent.getParcelableExtra<Uri>(IMAGE_BITMAP_EXTRA)?.also { bitmapUri ->
            with(zoomImageTransitionView) {
                setImageURI(bitmapUri)
            }
        } ?: run {
            with(zoomImageTransitionView) {
                visibility = View.GONE
            }
            with(zoomImageView) {
                visibility = View.VISIBLE
            }
        }
    }

    private fun handleImageUrlExtra() {
        // A missing URL finishes the activity straight away. Loading is posted to the view, so it
        // runs only after onCreate has returned.
        intent.getStringExtra(IMAGE_URL_EXTRA)?.also { url ->
            path = url
            zoomImageView.post {
                zoomImageView.loadImage(
                    this,
                    reference = url, placeholder = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_album_placeholder, null
                    )
                )
            }
        } ?: run { finish() }
    }

    private fun setOnCloseButtonClicked() {
        zoomImageClose.setOnClickListener {
            supportFinishAfterTransition()
        }
    }

    private fun setOnMoreButtonClickListener(
        isPublicProfile: Boolean?,
        publicProfileId: String?
    ) {
        zoomImageMore.setOnClickListener {
            val dialog = BottomSheetDialog(this, R.style.BottomSheetStyle)
            dialog.setContentView(R.layout.bottom_sheet_edit_memorabilia)

            val deleteOption = dialog.findViewById<TextView>(R.id.textOption)
            deleteOption?.let {
                it.text = getString(
                    if (isPublicProfile == true) R.string.report_picture else R.string.delete_picture
                )
                it.setOnClickListener {
                    onDialogButtonClicked(
                        isPublicProfile ?: false,
                        publicProfileId
                        )
                    dialog.dismiss()
                }
            }

            dialog.show()
        }
    }

    private fun onDialogButtonClicked(
        isPublicProfile: Boolean,
        publicProfileId: String?
    ) {
        val headerText = getString(
            if (isPublicProfile) R.string.report_picture
            else R.string.delete_picture
        )

        val bodyText = getString(
            if (isPublicProfile) R.string.report_picture_message
            else R.string.delete_picture_message
        )

        val actionButtonText = getString(
            if (isPublicProfile) R.string.report else R.string.delete
        )

        showSimpleDialog(
            title = headerText,
            message = bodyText,
            positiveButtonText = actionButtonText,
            onPositiveButtonClicked = {
                // Nothing to report or delete until an image URL has been received
                if (::path.isInitialized) {
                    // Reporting needs both conditions. For example, isPublicProfile true with an
                    // empty publicProfileId falls through to onDeletePhoto.
                    if (isPublicProfile && !publicProfileId.isNullOrEmpty()) {
                        viewModel.onReportPhoto(path, publicProfileId)
                    } else {
                        viewModel.onDeletePhoto(path)
                    }
                }
            }
        )
    }

    private fun observeDeletePhotoLiveData() {
        viewModel.deletePhotoLiveData.observeNonNull(this) {
            // False values are ignored, so the activity stays open.
            if (it) {
                Intent().apply {
                    putExtra(EXTRA_WAS_IMAGE_DELETED, it)
                }.also { deletedIntent ->
                    setResult(WAS_DELETED_REQUEST_CODE, deletedIntent)
                }
                // This goes through the override below, which shows the transition view again
                // before the return animation.
                finishAfterTransition()
            }
        }
    }

    private val transitionListener = object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {
            // Hiding is posted while the zoom view is shown synchronously, so the zoom view
            // becomes visible before the transition view disappears.
            zoomImageTransitionView.post {
                zoomImageTransitionView.visibility = View.GONE
            }
            zoomImageView.visibility = View.VISIBLE
        }

        override fun onTransitionResume(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionStart(transition: Transition) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_zoom)

        // The listener is registered before the extras are handled, so it is in place before the
        // enter transition runs.
        window.sharedElementEnterTransition.addListener(transitionListener)

        handleImageZoomConfigExtra()
        handleImageBitmapExtra()
        // This runs after the other handlers, so when the URL is missing, finish() is called after
        // the views have already been configured.
        handleImageUrlExtra()
        setOnCloseButtonClicked()
        observeDeletePhotoLiveData()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        supportFinishAfterTransition()
    }

    override fun finishAfterTransition() {
        // Makes the transition view visible again so that the shared-element return transition has
        // it to animate.
        zoomImageTransitionView.visibility = View.VISIBLE
        super.finishAfterTransition()
    }

    override fun onDestroy() {
        window.sharedElementReturnTransition.removeListener(transitionListener)
        super.onDestroy()
    }
}
