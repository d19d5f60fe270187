/*
 * Lets the user attach a photo, from the camera or from a picked image, to a typed description and
 * submit both to MemorabiliaViewModel. Tapping the card opens a bottom sheet with two choices. The
 * camera choice first checks permissions, then inserts an empty MediaStore entry and launches the
 * capture; the other choice starts a content picker. Either result lands in onActivityResult,
 * which stores the image in uri and loads it through Glide; Glide's listener sets pictureAdded,
 * which, together with a non-blank description, decides whether the add button is enabled. On
 * submit the bitmap is decoded from uri, and memorabiliaLiveData drives the loading view and tells
 * the host activity on success.
 */
package com.briverix.theglorioussons.ui.main.collection.memorabilia.add

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.detail.ContentDetailsContract
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.ui.main.collection.memorabilia.MemorabiliaViewModel
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.view.LoadingLayoutView
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.showSimpleDialog
import com.briverix.theglorioussons.util.toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import java.io.FileNotFoundException
import java.io.IOException

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AddMemorabiliaFragment :
    BaseFragment<MemorabiliaViewModel>(MemorabiliaViewModel::class) {

    companion object {

        fun newInstance() = AddMemorabiliaFragment()

        /**
         * The first three codes tell apart the results handled in onActivityResult; the permission
         * code is matched in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_IMAGE_CAPTURE = 100
        private const val REQUEST_CODE_IMAGE_PICK = 101
        private const val REQUEST_CODE_IMAGE_VIEW = 102
        private const val PERMISSION_REQUEST_CAMERA_AND_STORAGE = 200
    }

    /**
     * The image shown and later decoded by getBitmap, set from a capture or pick result; while it
     * is null getBitmap returns null and submitting does nothing.
     */
    private var uri: Uri? = null

    // The MediaStore entry the camera writes into; it becomes uri only once a capture arrives.
    private var captureUri: Uri? = null

    /**
     * True only after Glide has delivered the most recently loaded uri and false after a failed
     * load; the add button needs it along with a non-blank description.
     */
    private var pictureAdded = false

    /**
     * Obtained through Koin's sharedViewModel, so it belongs to the host activity and supplies the
     * profile observed below.
     */
    private val activityViewModel: ContentDetailsViewModel by sharedViewModel()
    /**
     * Null when the host activity does not implement the interface, and then the success
     * notification is skipped.
     */
    private val memorabiliaContract: ContentDetailsContract.Memorabilia? by lazy {
        (activity as? ContentDetailsContract.Memorabilia)
    }

    private val descriptionTextWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(view: Editable) {
            // The counter shows the raw length, whitespace included, so "  a " shows 4.
            requireView().findViewById<TextView>(R.id.textDescriptionLength).text = this@AddMemorabiliaFragment.getString(
                R.string.description_memorabilia_length,
                view.length.toString()
            )

            // Same rule as in onResourceReady: with a loaded picture, "   " keeps the button
            // disabled and " x" enables it.
            requireView().findViewById<ExtendedFloatingActionButton>(R.id.buttonAddMemorabilia).isEnabled = pictureAdded && view.isNotEmpty() && !view.isBlank()
        }

        override fun beforeTextChanged(view: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(view: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_add_memorabilia, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CardView>(R.id.cardMemorabilia).setOnClickListener {
            onAddMemorabiliaClicked()
        }

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.buttonAddMemorabilia).setOnClickListener {
            // A null bitmap returns from the listener, so nothing reaches the view model; a
            // missing description is sent as an empty string.
            viewModel.onPictureTaken(
                getBitmap() ?: return@setOnClickListener,
                requireView().findViewById<TextInputEditText>(R.id.editTextDescription)?.text?.toString() ?: ""
            )
        }

        // Both observers use viewLifecycleOwner, so they stop when this view is destroyed.
        observeProfileLiveData()
        observeMemorabiliaLiveData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CAMERA_AND_STORAGE -> {
                // Empty arrays mean the request was interrupted, and then nothing happens.
                if (grantResults.isNotEmpty() && permissions.isNotEmpty()) {

                    val deniedPermissionList = mutableListOf<String>()
                    // grantResults is indexed in parallel with permissions, so each denied entry
                    // is collected by its name.
                    for ((index, permission) in permissions.withIndex()) {
                        if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissionList.add(permission)
                        }
                    }
                    // Every permission granted, so the camera opens at once.
                    if (deniedPermissionList.isEmpty()) {
                        onOpenCamera()
                    } else {
                        for (i in 0 until deniedPermissionList.size) {
                            // A denied permission for which no rationale should be shown is
                            // treated as permanently denied: a toast plus a dialog leading to
                            // settings, then return so only one dialog appears even if several are
                            // denied.
                            if (!shouldShowRequestPermissionRationale(deniedPermissionList[i])) {
                                context?.toast(getString(R.string.permission_perma_denied_camera))

                                requireContext().showSimpleDialog(
                                    message = getString(R.string.message_navigate_to_settings),
                                    title = getString(R.string.message_navigate_to_settings),
                                    positiveButtonText = getString(R.string.settings),
                                    onPositiveButtonClicked = {
                                        val intent = Intent().apply {
                                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                            // The package URI points the system settings screen at
                                            // this app's own details page.
                                            data = Uri.fromParts("package", requireActivity().packageName, null)
                                        }
                                        startActivity(intent)
                                    })
                                return
                            }
                        }
                        // Reached only when every denied permission may still be asked again, so
                        // just a short toast.
                        context?.toast(getString(R.string.permission_denied_camera))
                    }
                }
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // The camera app writes the photo into the MediaStore entry passed as EXTRA_OUTPUT, so the
        // result Intent is not checked here and the image is read back from that entry. If the
        // insert failed, the capture is ignored; a cancelled capture deletes its empty entry and
        // keeps the picture loaded before.
        if (requestCode == REQUEST_CODE_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            uri = captureUri ?: return
            loadMemorabilia()
        } else if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            captureUri?.let { requireContext().contentResolver.delete(it, null, null) }
        }

        // The picker returns the chosen image's content URI in data.data; without it the method
        // returns.
        if (requestCode == REQUEST_CODE_IMAGE_PICK && resultCode == Activity.RESULT_OK && data != null) {
            uri = data.data ?: return
            loadMemorabilia()
        }

        // The memorabilia cache is refreshed only when the zoom screen reports that an image was
        // deleted.
        if (requestCode == REQUEST_CODE_IMAGE_VIEW && resultCode == Activity.RESULT_OK && data != null && data.hasExtra(ImageZoomActivity.EXTRA_WAS_IMAGE_DELETED) && data.getBooleanExtra(ImageZoomActivity.EXTRA_WAS_IMAGE_DELETED, false)){
            viewModel.onRefreshMemorabiliaCache()
        }
    }

    override fun onResume() {
        super.onResume()
        // Added here and removed in onPause, so the watcher is registered exactly once per resumed
        // period.
        requireView().findViewById<TextInputEditText>(R.id.editTextDescription).addTextChangedListener(descriptionTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<TextInputEditText>(R.id.editTextDescription).removeTextChangedListener(descriptionTextWatcher)
    }

    //region On Click Listeners
    private fun onAddMemorabiliaClicked() {
        // textPhotoRoll leads to the camera flow and textCameraRoll to the picker; each closes the
        // sheet after starting its flow.
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetStyle)
        dialog.setContentView(R.layout.bottom_sheet_add_memorabilia)

        dialog.findViewById<TextView>(R.id.textPhotoRoll)?.setOnClickListener {
            onTakePictureClicked()
            dialog.dismiss()
        }

        dialog.findViewById<TextView>(R.id.textCameraRoll)?.setOnClickListener {
            onOpenCameraRollClicked()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun onTakePictureClicked() {
        // From Android Q on, an app can insert into MediaStore without write storage permission,
        // so only CAMERA is checked there.
        val permissions = checkPermissionsGranted(
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                listOf(
                    Manifest.permission.CAMERA
                )
            }
            else {
                listOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        )
        // When checkPermissionsGranted returns null the camera opens right away; otherwise the
        // system prompt is shown and onRequestPermissionsResult opens the camera after approval.
        requestPermissions(permissions) { onOpenCamera() }
    }

    private fun onOpenCamera() {
        // Without an attached activity nothing is launched.
        activity?.let { activity ->
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                takePictureIntent.resolveActivity(activity.packageManager)?.also {
                    val values = ContentValues()
                    // The title and description are stored as metadata on the new MediaStore
                    // entry.
                    values.put(MediaStore.Images.Media.TITLE, "New Picture")
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera")
                    // insert can return null. The capture result is then dropped at the captureUri
                    // check in onActivityResult.
                    captureUri =
                        activity.contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values
                        )


                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                    // Launched only when a camera app resolves, as the launch would throw without
                    // one.
                    startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_CAPTURE)
                }
            }
        }
    }

    private fun onOpenCameraRollClicked() {
        Intent().also { intent ->
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(
                Intent.createChooser(intent, "Select Image"),
                REQUEST_CODE_IMAGE_PICK
            )
        }

    }
    //endregion

    //region Misc
    private fun loadMemorabilia(): ViewTarget<ImageView, Drawable>? {
        // Returns null and loads nothing when the fragment has no context.
        return context?.let {
            Glide.with(it)
                .load(uri)
                .listener(object : RequestListener<Drawable>{
                    // Returning false leaves Glide's normal failure handling for the target in
                    // place.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        pictureAdded = false
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        pictureAdded = true
                        // Loading finishes asynchronously, possibly after text was typed, so the
                        // button is recomputed here with the watcher's rule; null text counts as
                        // not ready.
                        requireView().findViewById<ExtendedFloatingActionButton>(R.id.buttonAddMemorabilia).isEnabled = requireView().findViewById<TextInputEditText>(R.id.editTextDescription).text?.let { it.isNotEmpty() && !it.isBlank() } ?: false
                        return false
                    }
                })
                .into(requireView().findViewById<ImageView>(R.id.imageMemorabilia))
        }
    }

    /**
     * On P and later the image is decoded with ImageDecoder, and on older versions with
     * MediaStore.Images.Media.getBitmap; a caught exception is logged and gives null, so the
     * submit click is ignored.
     */
    private fun getBitmap(): Bitmap? {
        if(uri == null) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(requireActivity().contentResolver, uri!!)
            try {
                 ImageDecoder.decodeBitmap(source)
            } catch (e: IOException) {
                Log.e(ContentFragment::class.java.simpleName, "onActivityResult(): ${e.message ?: e.localizedMessage ?: e.toString()}")
                null
            }
        } else {
            try {
                MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri)
            } catch (e: FileNotFoundException) {
                Log.e(ContentFragment::class.java.simpleName, "onActivityResult(): ${e.message ?: e.localizedMessage ?: e.toString()}")
                null
            }
        }
    }

    /**
     * Returns only the permissions not yet granted, or null when all are. Example: CAMERA granted
     * and WRITE_EXTERNAL_STORAGE denied gives [WRITE_EXTERNAL_STORAGE]. An empty input list
     * throws.
     */
    private fun checkPermissionsGranted(permissions: List<String>): List<String>? {
        val permissionsToRequest = mutableListOf<String>()
        if (permissions.isEmpty()) throw IllegalStateException("Empty permissions list!")

        permissions.forEach { permission ->
            if (isPermissionDenied(permission)) permissionsToRequest.add(permission)
        }

        if (permissionsToRequest.isEmpty()) return null

        return permissionsToRequest
    }

    /**
     * The callback runs only on the immediate path; after a system prompt it is not kept, and
     * onRequestPermissionsResult calls onOpenCamera itself.
     */
    private fun requestPermissions(permissions: List<String>?, permissionsGrantedCallback: () -> Unit) {
        if (permissions.isNullOrEmpty()) {
            permissionsGrantedCallback()
        } else {
            requestPermissions(
                permissions.toTypedArray(),
                PERMISSION_REQUEST_CAMERA_AND_STORAGE
            )
        }
    }

    private fun isPermissionDenied(permission: String): Boolean {
        // Any result other than PERMISSION_GRANTED counts as denied.
        return ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED
    }
    //endregion

    //region Observers
    private fun observeProfileLiveData() {
        // Every non-null profile from the shared view model calls onInit again with false.
        observeNonNull(activityViewModel.profileLiveData, viewLifecycleOwner) {
            viewModel.onInit(it, false)
        }
    }

    private fun observeMemorabiliaLiveData() {
        // Events whose contentIfNotHandled is null are ignored.
        observeNonNull(viewModel.memorabiliaLiveData, viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { contentOutcome ->
                when (contentOutcome) {
                    is Outcome.Progress -> {
                        // Progress shows the loading layout over the form.
                        requireView().findViewById<LoadingLayoutView>(R.id.viewMemorabiliaLoading).setVisibility(ViewVisibility.VISIBLE)

                    }
                    is Outcome.Success -> {
                        requireView().findViewById<LoadingLayoutView>(R.id.viewMemorabiliaLoading).setVisibility(ViewVisibility.GONE)
                        // Success hides the loader and notifies the host through the contract; any
                        // other outcome only hides the loader.
                        memorabiliaContract?.onMemorabiliaAdded()
                    }
                    else -> {
                        requireView().findViewById<LoadingLayoutView>(R.id.viewMemorabiliaLoading).setVisibility(ViewVisibility.GONE)
                    }
                }
            }
        }

    }
    //endregion
}
