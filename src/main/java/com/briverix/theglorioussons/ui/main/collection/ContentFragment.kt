/*
 * Shows a list of content categories in a RecyclerView, fed by the LiveData of a view model that
 * is shared with the host activity. The view model's class name travels in the fragment arguments
 * and is resolved lazily. Header and category-detail clicks go to the host activity as a
 * ContentNavigator, and add-element clicks start other activities. The view must be built first:
 * onViewCreated creates the adapter, then onActivityCreated starts observing, and each update goes
 * to that adapter. A camera and gallery flow keeps one image URI, which the permission handling,
 * the capture launch and the bitmap decoding all share.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.main.ContentNavigator
import com.briverix.theglorioussons.ui.main.MainViewModel
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileViewModel
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.ui.scanner.RequestCodeQRScanner
import com.briverix.theglorioussons.ui.selection.album.AlbumSelectionActivity
import com.briverix.theglorioussons.ui.selection.concert.ConcertSelectionActivity
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import com.briverix.theglorioussons.util.ui.ContentItemDecoration

import java.io.FileNotFoundException
import java.io.IOException

import kotlin.reflect.KClass

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

/**
 * Shows the content categories for the view model type passed to newInstance, shared with the host
 * activity. Any type other than MainViewModel is cast to PublicProfileViewModel in onResume and
 * observeContentLiveData. So clazz must be one of those two, or those casts throw
 * ClassCastException.
 */
class ContentFragment<T : BaseViewModel> : Fragment() {

    // <editor-fold desc="Variables">
    // The type is read from the arguments, which a fragment made again by the system keeps too.
    @Suppress("UNCHECKED_CAST")
    private val activityViewModelDelegate = lazy {
        // Turns the stored class name back into a Class, then a KClass, and asks Koin for the view
        // model scoped to the host activity, so both see one instance. Without arguments from
        // newInstance, requireArguments or the !! throws.
        getSharedViewModel((Class.forName(requireArguments().getString(ARGUMENT_VIEW_MODEL_CLASS)!!) as Class<T>).kotlin)
    }
    /**
     * The lazy delegate resolves on first access, in onResume or observeContentLiveData, and
     * returns that same instance on every later read.
     */
    private val activityViewModel: T get() = activityViewModelDelegate.value

    /**
     * Set in initContentAdapter during onViewCreated; the LiveData observer and the click
     * callbacks rely on it already being set.
     */
    private lateinit var contentAdapter: ContentAdapter
    /**
     * Assigned only when the host activity implements ContentNavigator.
     * handleOnCategoryDetailsClicked reads it without checking, so those clicks need such a host.
     */
    private lateinit var navigationController: ContentNavigator
    // </editor-fold>

    // <editor-fold desc="Permission Utility Variables">
    private var beforeCameraPermissionResult: Boolean = true
    /**
     * Only ever set to true, in initializePermissionPermanentlyDeniedCamera, so after one
     * permanent denial no further request is made while this instance lives.
     */
    private var isCameraPermissionPermanentlyDenied: Boolean = false
    // </editor-fold>

    // <editor-fold desc="Camera Utility Variables">
    private var uri: Uri? = null
    // </editor-fold>

    // <editor-fold desc="Lifecycle Methods">
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActivityControllers()
        // Must run before observeContentLiveData, because the observer writes into contentAdapter.
        initContentAdapter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated comes after onViewCreated, so the adapter exists here. Using
        // viewLifecycleOwner ends the observation when the view is destroyed.
        observeContentLiveData()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handles only the camera request. The result arrays can be empty when the request is
        // interrupted, so they are checked before index 0 is read.
        if (requestCode == PERMISSION_REQUEST_CAMERA &&
            grantResults.isNotEmpty() &&
            permissions.isNotEmpty() &&
            permissions[0] == Manifest.permission.CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onOpenCamera()
            } else {
                // A plain denial keeps the rationale flag true and shows the denied toast. A
                // "don't ask again" denial makes it false, sets the permanent flag and shows the
                // permanently-denied toast.
                initializePermissionPermanentlyDeniedCamera()
                if (isCameraPermissionNotPermanentlyDenied()) {
                    context?.let {
                        toast(it, getString(R.string.permission_denied_camera))
                    }
                } else {
                    context?.let {
                        toast(it, getString(R.string.permission_perma_denied_camera))
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For a capture, the photo is at the URI that onOpenCamera stored before launching, so
        // data is not read here.
        if (requestCode == REQUEST_CODE_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Decoding is tried only when the shared view model is a MainViewModel.
            if (activityViewModel is MainViewModel && getBitmap() != null) {
            }
        } else if (requestCode == REQUEST_CODE_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            data?.let {
                // For a gallery pick, the chosen content URI arrives in data.data and replaces any
                // earlier URI.
                uri = data.data
                if (getBitmap() != null) {
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, for example when returning from a detail screen, so the matching
        // view model is asked to refresh its profile cache each time.
        if (activityViewModel is MainViewModel) {
            (activityViewModel as MainViewModel).onRefreshProfileCache()
        } else {
            (activityViewModel as PublicProfileViewModel).onRefreshProfileCache()
        }
    }

    // </editor-fold>

    // <editor-fold desc="Private Methods">
    private fun initActivityControllers() {
        (activity as? ContentNavigator)?.also {
            // If the cast fails, the field stays uninitialized, and handleOnProfileHeaderClicked
            // tests for exactly that.
            navigationController = it
        }
    }

    private fun initContentAdapter() {
        // Passes three callbacks: header click, category-details click and category add-element
        // click.
        contentAdapter = ContentAdapter(
            { view -> handleOnProfileHeaderClicked(view) },
            { category, view, position ->
                requireView().findViewById<RecyclerView>(R.id.contentRecyclerView)
                    .smoothScrollToPosition(position)
                // The scroll is requested first, and navigation runs 100 ms later on the main
                // thread, so the clicked row is already moving when the transition starts.
                Handler(Looper.getMainLooper()).postDelayed({
                    handleOnCategoryDetailsClicked(category, view)
                }, 100)
            },
            { category, view ->
                handleOnCategoryAddElementClicked(category, view)
            })

        // The 16dp margin in pixels becomes the gap that ContentItemDecoration applies.
        val spacing = resources.getDimensionPixelSize(R.dimen.margin_16)
        // getInt already returns 0 for a missing key; the elvis covers a null arguments bundle.
        val listPaddingBottom = arguments
            ?.getInt(ARGUMENT_LIST_PADDING_BOTTOM)
            ?: 0
        requireView().findViewById<RecyclerView>(R.id.contentRecyclerView).also { recyclerView ->
            recyclerView.apply {
                // Only bottom padding is set; the other sides are zero.
                setPadding(0, 0, 0, listPaddingBottom)
                addItemDecoration(ContentItemDecoration(spacing))
                layoutManager = LinearLayoutManager(recyclerView.context)
                adapter = contentAdapter
            }
        }
    }

    /**
     * A host that is not a ContentNavigator makes header clicks a silent no-op.
     */
    private fun handleOnProfileHeaderClicked(view: View) {
        if (!::navigationController.isInitialized) {
            return
        }
        navigationController.navigateToEditProfile(view)
    }

    private fun handleOnCategoryDetailsClicked(category: Category, view: View) {
        // Any other Category value, such as ADD_MEMORABILIA, falls to else and does nothing.
        when(category) {
            Category.ALBUMS -> {
                navigationController.navigateToAlbums(view)
            }
            Category.CONCERTS -> {
                navigationController.navigateToConcerts(view)
            }
            Category.MEMORABILIA -> {
                navigationController.navigateToMemorabilia(view)
            }
            Category.STAMPS -> {
                navigationController.navigateToStamps(view)
            }
            Category.REWARDS -> {
                navigationController.navigateToRewards(view)
            }
            Category.MERCH -> {
                navigationController.navigateToMerch(view)
            }
            else -> Unit
        }
    }

    private fun handleOnCategoryAddElementClicked(category: Category, view: View) {
        // A detached fragment has no activity, so the click is ignored.
        activity?.let {
            when(category) {
                Category.ALBUMS -> {
                    // The categoryRoot view inside the clicked item becomes a shared element named
                    // "expand"; the started activity needs a view with that transition name for
                    // the animation to match.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        it,
                        view.findViewById(R.id.categoryRoot),
                        "expand").toBundle()
                    it.startActivity(AlbumSelectionActivity.getStartIntent(it, true), options)
                }
                Category.CONCERTS -> {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        it,
                        view.findViewById(R.id.categoryRoot),
                        "expand").toBundle()
                    it.startActivity(ConcertSelectionActivity.getStartIntent(it, true), options)
                }
                Category.MEMORABILIA -> {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        it,
                        view.findViewById(R.id.categoryRoot),
                        "expand").toBundle()
                    it.startActivity(ContentDetailsActivity.getStartIntent(it, Category.ADD_MEMORABILIA), options)
                }
                Category.MERCH -> {
                    // Merch opens the QR scanner for a result, with no shared-element transition.
                    QRScannerActivity.startForResult(it, true, RequestCodeQRScanner.MERCH)
                }
                else -> Unit
            }
        }
    }

    /**
     * Granted opens the camera at once. Otherwise, in the initial state (rationale true, not
     * permanent), the permission is requested. After a permanent denial only the toast is shown.
     */
    private fun onTakePictureClicked() {
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            onOpenCamera()
        } else if (isCameraPermissionNotPermanentlyDenied()) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
        } else {
            context?.let {
                toast(it, getString(R.string.permission_perma_denied_camera))
            }
        }
    }

    private fun onOpenCameraRollClicked() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intent, "Select Image"), REQUEST_CODE_IMAGE_PICK)
    }

    private fun onOpenCamera() {
        activity?.let {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The MediaStore row is inserted, and its URI passed as EXTRA_OUTPUT, only when some
            // activity can handle the capture intent; the camera app then writes the full-size
            // image to that URI.
            if (intent.resolveActivity(it.packageManager) != null) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, "New Picture")
                values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera")
                // insert can return null, and getBitmap then returns null.
                uri = it.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE)
        }
    }

    /**
     * Null uri gives null. On API 28 and up, ImageDecoder is used; below that,
     * MediaStore.Images.Media.getBitmap. Only IOException, or FileNotFoundException on the older
     * path, is caught and logged. Other exceptions propagate.
     */
    private fun getBitmap(): Bitmap? {
        return if (uri == null) {
            null
        } else {
            var bitmap: Bitmap? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(requireActivity().contentResolver, uri!!)
                try {
                    bitmap = ImageDecoder.decodeBitmap(source)
                } catch (e: IOException) {
                    Log.e(ContentFragment::class.java.simpleName,
                        "onActivityResult(): ${e.message ?: e.localizedMessage ?: e.toString()}")
                }
            } else {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                        requireActivity().contentResolver, uri)
                } catch (e: FileNotFoundException) {
                    Log.e(ContentFragment::class.java.simpleName,
                        "onActivityResult(): ${e.message ?: e.localizedMessage ?: e.toString()}")
                }

            }
            // Still null when decoding threw a caught exception.
            bitmap
        }
    }

    // <editor-fold desc="Permission Utility Methods">
    private fun initializePermissionPermanentlyDeniedCamera() {
        // shouldShowRequestPermissionRationale is true after a plain denial and false after a
        // denial with "don't ask again".
        beforeCameraPermissionResult = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        if (!beforeCameraPermissionResult) {
            isCameraPermissionPermanentlyDenied = true
        }
    }

    /**
     * True while the last rationale check allowed asking again and no permanent denial has been
     * recorded; both start that way.
     */
    private fun isCameraPermissionNotPermanentlyDenied(): Boolean =
        beforeCameraPermissionResult &&
                !isCameraPermissionPermanentlyDenied
    // </editor-fold>

    private fun observeContentLiveData() {
        // Both branches feed the same adapter. The public branch passes ProfileType.PUBLIC and
        // hides the host's loading layout on each delivered value, if the host is a
        // PublicProfileActivity.
        if (activityViewModel is MainViewModel) {
            (activityViewModel as MainViewModel).contentLiveData.observeNonNull(
                viewLifecycleOwner) { contentAdapter.setData(it) }
        } else {
            (activityViewModel as PublicProfileViewModel).contentLiveData.observeNonNull(
                viewLifecycleOwner) {
                contentAdapter.setData(it, ProfileType.PUBLIC)
                (activity as? PublicProfileActivity)?.setLoadingLayoutVisibility(ViewVisibility.GONE)
            }
        }
    }

    // </editor-fold>

    companion object {

        /**
         * Keys carry the full class name so they cannot collide with other entries in the
         * arguments bundle.
         */
        private const val ARGUMENT_LIST_PADDING_BOTTOM = "com.briverix.theglorioussons.ui.main.collection.ContentFragment.ARGUMENT_LIST_PADDING_BOTTOM"
        private const val ARGUMENT_VIEW_MODEL_CLASS = "com.briverix.theglorioussons.ui.main.collection.ContentFragment.ARGUMENT_VIEW_MODEL_CLASS"
        /**
         * The permission code (200) and the two activity-result codes (100, 101) differ, so each
         * handler can tell its own requests apart.
         */
        private const val PERMISSION_REQUEST_CAMERA = 200
        private const val REQUEST_CODE_IMAGE_CAPTURE = 100
        private const val REQUEST_CODE_IMAGE_PICK = 101

        /**
         * Stores the bottom padding and the name of clazz in the arguments bundle.
         */
        fun<T : BaseViewModel> newInstance(
            listPaddingBottom: Int, clazz: KClass<T>
        ) = ContentFragment<T>().apply {
            // Stored as a string because a Bundle cannot hold a KClass. For MainViewModel::class
            // the fully qualified class name is saved, and Class.forName turns it back into the
            // class.
            arguments = Bundle().apply {
                putInt(ARGUMENT_LIST_PADDING_BOTTOM, listPaddingBottom)
                putString(ARGUMENT_VIEW_MODEL_CLASS, clazz.java.name)
            }
        }
    }
}
