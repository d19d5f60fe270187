/*
 * Hosts a journeyapps barcode scanner that decodes one code and returns it to the calling
 * activity. onCreate sets up the toolbar, builds a CaptureManager around the barcode view, asks
 * for camera permission and starts a single decode. The hasCameraPermission flag is set by the
 * permission callbacks or on return from settings, and it controls whether onResume starts the
 * capture manager. A decoded code either goes straight back as RESULT_OK under RESULT_QR_SCANNER
 * or, when the merch-scan extra is true, goes to the view model, whose LiveData event is returned
 * the same way. If permission is denied, the user gets a dialog leading to settings, or the
 * activity finishes.
 */
package com.briverix.theglorioussons.ui.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.showSimpleDialog
import com.briverix.theglorioussons.util.toast
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import kotlinx.android.synthetic.main.activity_scanner.*

class QRScannerActivity : BaseViewModelActivity<QRScannerViewModel>(QRScannerViewModel::class) {

    companion object {

        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult handles only
         * results carrying this code.
         */
        private const val PERMISSION_REQUEST_CAMERA = 200
        /**
         * Request code for the app-details settings screen; on return from it the camera
         * permission is checked again.
         */
        private const val REQUEST_CODE_SETTINGS = 100

        /**
         * Extra key under which the raw decoded text or the merch scan result is put in the result
         * intent.
         */
        const val RESULT_QR_SCANNER = "com.briverix.RESULT_QR_SCANNER"
        /**
         * Boolean extra; when it is true, the view model checks the scan instead of the raw text
         * being returned.
         */
        private const val EXTRA_IS_MERCH_SCAN = "com.briverix.EXTRA_IS_MERCH_SCAN"

        /**
         * Starts the scanner with the enum's numeric code, so MERCH gives request code 102 and the
         * caller's onActivityResult can tell the two scan purposes apart.
         */
        fun startForResult(activity: Activity, isMerchScan: Boolean, requestCodeQRScanner: RequestCodeQRScanner) {
            Intent(activity, QRScannerActivity::class.java).apply {
                this.putExtra(EXTRA_IS_MERCH_SCAN, isMerchScan)
                activity.startActivityForResult(this, requestCodeQRScanner.value())
            }
        }
        /**
         * Builds the same intent as startForResult but leaves the launch, and the choice of
         * request code, to the caller.
         */
        fun getStartIntent(activity: Activity, isMerchScan: Boolean) : Intent{
            val intent = Intent(activity, QRScannerActivity::class.java).apply {
                this.putExtra(EXTRA_IS_MERCH_SCAN, isMerchScan)
            }
            Log.d(QRScannerActivity::class.java.simpleName, "QRRRR get start int")

            return intent;
        }
    }

    // Torch state for the flash toggle; it starts false and flips on each tap.
    private var isFlashOn: Boolean = false
    // True once camera permission is known to be granted; onResume starts the capture manager only
    // while this is true.
    private var hasCameraPermission: Boolean = false

    private lateinit var captureManager: CaptureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scanner)

        setupActionBar()
        setClickListeners()

        // Hides the torch toggle on devices that report no camera flash feature.
        if (!hasFlash()) {
            qrScannerToolbarFlashIcon.visibility = View.GONE
        }

        // Must run before onResume, onPause and the other lifecycle methods, which all use the
        // lateinit captureManager.
        setupCaptureManager(savedInstanceState)

        // checkPermissionsGranted returns null when the camera is already granted, so the callback
        // runs at once; otherwise a system request is made and the flag is set later in
        // onRequestPermissionsResult.
        requestPermissions(checkPermissionsGranted(listOf(Manifest.permission.CAMERA))) {
            hasCameraPermission = true
        }

        // decodeSingle delivers only the first barcode found; both branches end by finishing the
        // activity, either directly or through the LiveData observer.
        qrScannerDecodedBarcodeView.decodeSingle(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {

                // A missing extra counts as false, so callers that don't set it get the raw text
                // back.
                if (intent.hasExtra(EXTRA_IS_MERCH_SCAN) && intent.getBooleanExtra(EXTRA_IS_MERCH_SCAN, false)) {
                    viewModel.onScannerResult(result.text)
                } else {
                    onSetActivityResult(result.text)
                }
            }
        })

        observeMerchScannerLiveData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SETTINGS) {
            // onActivityResult runs before onResume, so the flag updated here lets onResume start
            // capture if permission was granted in settings.
            hasCameraPermission = !isPermissionDenied(Manifest.permission.CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Ignores other request codes and empty arrays, which the platform delivers when a
        // permission request is interrupted.
        if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.isNotEmpty() && permissions.isNotEmpty()) {

            val deniedPermissions = mutableListOf<String>()

            // permissions and grantResults are parallel arrays, so index i pairs a permission with
            // its outcome.
            for (i in permissions.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i])
                }
            }

            if (deniedPermissions.isEmpty()) {
                hasCameraPermission = true
            } else {
                for (i in deniedPermissions.indices) {
                    // After a denial, a false rationale answer means the system will no longer
                    // show the prompt, so the settings screen is the only way left to grant the
                    // permission.
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        // The positive action opens this app's details page and waits for
                        // REQUEST_CODE_SETTINGS in onActivityResult; the negative action closes
                        // the scanner.
                        showSimpleDialog(getString(R.string.message_navigate_to_settings),
                                getString(R.string.message_navigate_to_settings),
                                getString(R.string.settings),
                                {
                                    startActivityForResult(Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        data = Uri.fromParts("package", packageName, null)
                                    }, REQUEST_CODE_SETTINGS)
                                },
                                {
                                    finish()
                                })

                        // Returning here shows only one dialog and skips the toast-and-finish path
                        // below.
                        return
                    }
                }

                // Reached when the permission was denied but can still be requested again; the
                // scanner closes with a toast.
                toast(getString(R.string.permission_denied_camera))
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (hasCameraPermission) {
            captureManager.onResume()
        }
    }

    override fun onPause() {
        super.onPause()

        captureManager.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        captureManager.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        captureManager.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The barcode view gets the first chance to handle each key event; the activity handles
        // any key it doesn't consume.
        return qrScannerDecodedBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    private fun setupActionBar() {
        setSupportActionBar(qrScannerToolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)
            elevation = 0f
        }
    }

    private fun setClickListeners() {
        qrScannerToolbarFlashIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The icon shows the action the next tap will take: the flash-on drawable while
                // the torch is off.
                if (isFlashOn) {
                    qrScannerDecodedBarcodeView.setTorchOff()
                    qrScannerToolbarFlashIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_flash_on_with_ripple, null))
                } else {
                    qrScannerDecodedBarcodeView.setTorchOn()
                    qrScannerToolbarFlashIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_flash_off_with_ripple, null))
                }

                isFlashOn = !isFlashOn
            }

        })

        qrScannerToolbarBackIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
    }

    private fun hasFlash(): Boolean {
        return applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    private fun setupCaptureManager(savedInstanceState: Bundle?) {
        // The manager is bound to the same barcode view that decodeSingle uses, and it is set up
        // from the launch intent and any saved state.
        captureManager = CaptureManager(this, qrScannerDecodedBarcodeView)
        captureManager.initializeFromIntent(intent, savedInstanceState)
        captureManager.decode()
    }

    private fun onSetActivityResult(result: String) {
        Intent().apply {
            this.putExtra(RESULT_QR_SCANNER, result)
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    // Returns only the permissions not yet granted, or null when all are granted; an empty input
    // throws IllegalStateException.
    private fun checkPermissionsGranted(permissions: List<String>): List<String>? {

        val result = mutableListOf<String>()

        if (permissions.isEmpty()) {
            throw IllegalStateException("Empty permissions list!")
        } else {
            for (permission in permissions) {
                if (isPermissionDenied(permission)) {
                    result.add(permission)
                }
            }
            return if (result.isEmpty()) null else result
        }
    }

    // A null or empty list leaves nothing to ask for, so the callback runs at once; otherwise the
    // answer arrives later in onRequestPermissionsResult under PERMISSION_REQUEST_CAMERA.
    private fun requestPermissions(permissions: List<String>?, permissionsGrantedCallback: () -> Unit) {
        if (permissions == null || permissions.isEmpty()) {
            permissionsGrantedCallback()
        } else {
            requestPermissions(permissions.toTypedArray(), PERMISSION_REQUEST_CAMERA)
        }
    }

    private fun isPermissionDenied(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
    }

    private fun observeMerchScannerLiveData() {
        // Any non-null value from contentIfNotHandled is put under RESULT_QR_SCANNER as a
        // MerchQrScannerResult, and the activity finishes with RESULT_OK, even when the value is
        // FAILURE.
        viewModel.getScannerLiveData().observeNonNull(this) { data ->
            data.contentIfNotHandled?.let {
                Intent().apply {
                    this.putExtra(RESULT_QR_SCANNER, it)
                    setResult(Activity.RESULT_OK, this)
                    finish()
                }
            }
        }
    }
}
