/*
 * Tests the signed-in fan's profile screens: editing and saving the profile, the passport QR code,
 * syncing a scanned code into the profile, and the merch scanner with its torch and
 * camera-permission dialog. Each next screen is started by hand from the intent the previous one
 * recorded in its shadow. Results go back through receiveResult, because Robolectric does not move
 * between activities by itself. Each save is checked by reading it back: from Firestore through
 * remote, from the file under firebase-storage, and from Realm.
 */
package com.briverix.theglorioussons.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.click
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.next
import com.briverix.theglorioussons.Screens.open
import com.briverix.theglorioussons.Screens.type
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.util.view.DatePickerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

/** The fan's own profile screens: edit, passport, passport sync, and the QR scanner they use. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    @After
    fun tearDown() {
        stopKoin()
        LiveVideoServer.stop()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private fun isShown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The read finishes in the success listener, which idle() lets run. data is null when the
     * listener has not run or the document does not exist, and !! then fails the test.
     */
    private fun remote(collection: String, id: String): Map<String, Any?> {
        var data: Map<String, Any?>? = null
        FirebaseFirestore.getInstance().collection(collection).document(id).get().addOnSuccessListener { data = it.data }
        idle()
        return data!!
    }

    /**
     * The settings button's recorded intent builds ProfileActivity; setup() takes it through
     * create, start and resume.
     */
    private fun openEditProfile(): ActivityController<ProfileActivity> {
        val main = Screens.signInToMain()
        click(main, R.id.settingsButton)
        return Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { idle() }
    }

    /** The camera is a device: its decoder hands the barcode view a result as it does on a phone. */
    private fun scan(scanner: QRScannerActivity, text: String) {
        // Reaches the barcode view's private resultHandler by reflection. Sending it a
        // zxing_decode_succeeded message with a BarcodeResult is how a decoded frame arrives.
        val barcodeView = scanner.findViewById<DecoratedBarcodeView>(R.id.qrScannerDecodedBarcodeView).barcodeView
        val resultHandler = barcodeView.javaClass.getDeclaredField("resultHandler").apply { isAccessible = true }
        // The Result carries only the text and QR format, with no raw bytes or points.
        val result = BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)
        (resultHandler.get(barcodeView) as Handler)
            .obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget()
        idle()
    }

    /** Opens the scanner that [from] asked for, scans [text] and hands the scanner's answer back. */
    private fun scanFor(from: Activity, text: String, beforeScan: (QRScannerActivity) -> Unit = {}): QRScannerActivity {
        // Taking the recorded request consumes it. The same intent is passed back to receiveResult
        // so the request matches.
        val request = shadowOf(from).nextStartedActivityForResult
        val scanner = open(QRScannerActivity::class.java, request.intent)
        // Runs on the open scanner before the scan; the merch test uses it to toggle the torch.
        beforeScan(scanner)
        scan(scanner, text)
        // The scanner must finish on its own after one scan, before its result code and intent are
        // read.
        assertTrue(scanner.isFinishing)
        shadowOf(from).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        idle()
        return scanner
    }

    @Test
    fun editProfileSavesChangedFieldsAndAGalleryPhotoToFirestoreAndRealm() {
        val screen = openEditProfile()
        val profile = screen.get()
        assertEquals("Profile", text(profile, R.id.toolbarTitle))
        assertEquals("Ava Stone", text(profile, R.id.nameEditText))
        assertEquals("14.03.1996", text(profile, R.id.dobEditText))
        // Nothing has changed yet, so the save button starts hidden.
        assertTrue(!isShown(profile, R.id.toolbarTextButton))

        type(profile, R.id.cityEditText, "Toronto")
        assertTrue(isShown(profile, R.id.toolbarTextButton))
        // Typing the city back to Kingston hides the button again, so the button follows a
        // comparison with the saved values, not just any edit.
        type(profile, R.id.cityEditText, "Kingston")
        assertTrue(!isShown(profile, R.id.toolbarTextButton))
        type(profile, R.id.cityEditText, "Toronto")

        click(profile, R.id.dobEditText)
        // The month passed is zero-based: (1990, 2, 5) shows as 05.03.1990. The second click on
        // the field closes the picker.
        profile.findViewById<DatePickerView>(R.id.datePicker).updateDate(1990, 2, 5)
        click(profile, R.id.dobEditText)
        assertEquals("05.03.1990", text(profile, R.id.dobEditText))
        assertTrue(!isShown(profile, R.id.datePicker))

        // A gallery picture that cannot be read: the upload fails and the form comes back.
        fun pick(picture: Uri) {
            click(profile, R.id.addPhotoButton)
            val chooser = shadowOf(profile).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser covers the screen; back from it, the edits are still there.
            screen.pause()
            shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picture))
            screen.resume()
            idle()
        }
        // No stream is registered for image%3A8, so the upload fails; afterwards the scroll view
        // is back and the loading layout hidden.
        pick(Uri.parse("content://com.android.providers.media.documents/document/image%3A8"))
        click(profile, R.id.toolbarTextButton)
        idle()
        assertTrue(isShown(profile, R.id.scrollView) && !isShown(profile, R.id.loadingLayout))

        // A picture from the gallery.
        val photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        val png = Screens.png()
        // The content resolver returns the PNG bytes for image%3A7, so this pick can be read and
        // uploaded.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        pick(photo)
        // Picking a photo leaves the earlier city and date edits in place.
        assertEquals(listOf("Toronto", "05.03.1990"), listOf(text(profile, R.id.cityEditText), text(profile, R.id.dobEditText)))

        // The code's errors: a name is required, the e-mail must be valid.
        type(profile, R.id.nameEditText, " ")
        click(profile, R.id.toolbarTextButton)
        // A name of a single space counts as missing.
        assertEquals("Name is required", profile.findViewById<TextInputLayout>(R.id.nameTextInputLayout).error)
        type(profile, R.id.nameEditText, "Ava Stone-Reyes")
        // Typing a valid name clears the error at once, before any save.
        assertEquals(null, profile.findViewById<TextInputLayout>(R.id.nameTextInputLayout).error)
        // The validator rejects this address with its plus sign; the plain address below passes.
        type(profile, R.id.emailEditText, "ava+news@fans.test")
        click(profile, R.id.toolbarTextButton)
        assertEquals("Enter a valid e-mail address", profile.findViewById<TextInputLayout>(R.id.emailTextInputLayout).error)
        type(profile, R.id.emailEditText, "ava@fans.test")

        click(profile, R.id.toolbarTextButton)
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast())
        val saved = remote("profiles", "fan-ava")
        // The photo field holds the storage path profiles/fan-ava, not a URL.
        assertEquals(listOf("Ava Stone-Reyes", "Toronto", "05.03.1990", "profiles/fan-ava"),
            listOf(saved["name"], saved["city"], saved["dob"], saved["photo"]))
        // The uploaded file's bytes must equal the picked PNG exactly.
        assertTrue(File(app.filesDir, "firebase-storage/profiles/fan-ava").readBytes().contentEquals(png))
        // The Realm copy is updated with the same name, city and photo path as Firestore.
        val cached = Realm.getDefaultInstance().where(ProfileRealm::class.java).equalTo("id", "fan-ava").findFirst()!!
        assertEquals(listOf("Ava Stone-Reyes", "Toronto", "profiles/fan-ava"), listOf(cached.name, cached.city, cached.photoPath))
    }

    @Test
    fun passbookShowsThePassportQrCodeAndWithoutLoginDataReturnsToLogin() {
        // With no signed-in user, the passport screen finishes and starts LoginActivity.
        val signedOut = open(ProfileActivity::class.java, ProfileActivity.getStartIntent(app, ProfileActivity.ProfileInformation.PROFILE_PASSPORT))
        assertTrue(signedOut.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)

        val main = Screens.signInToMain()
        click(main, R.id.passbookButton)
        val passbook = next(main, ProfileActivity::class.java)
        assertEquals("Passport", text(passbook, R.id.toolbarTitle))
        assertTrue(!isShown(passbook, R.id.qrProgressBar))
        // Reads the bitmap's pixels and decodes them with ZXing, so the check covers the drawn
        // code, not only the text behind it.
        val code = (passbook.findViewById<ImageView>(R.id.qrImageView).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
        val decoded = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels))))
        assertEquals("TGSFAN0002", decoded.text)
    }

    @Test
    fun syncPassportScansAQrCodeIntoTheProfile() {
        val profile = openEditProfile().get()
        click(profile, R.id.syncPassportButton)
        // A successful sync writes the code on the profile and marks the qr_codes document as used
        // by fan-ava.
        scanFor(profile, "TGSFAN0001")
        assertEquals("QR code added.", ShadowToast.getTextOfLatestToast())
        assertEquals("TGSFAN0001", remote("profiles", "fan-ava")["qrCode"])
        assertEquals("fan-ava", remote("qr_codes", "TGSFAN0001")["usedBy"])

        click(profile, R.id.syncPassportButton)
        // The second code is rejected, and the profile keeps TGSFAN0001.
        scanFor(profile, "TGSFAN0002")
        assertEquals("This QR code has already been used.", ShadowToast.getTextOfLatestToast())
        assertEquals("TGSFAN0001", remote("profiles", "fan-ava")["qrCode"])

        // A later edit keeps the scanned code.
        type(profile, R.id.cityEditText, "Toronto")
        click(profile, R.id.toolbarTextButton)
        // Saving the later edit must not overwrite the scanned qrCode field.
        assertEquals(listOf("Toronto", "TGSFAN0001"), remote("profiles", "fan-ava").let { listOf(it["city"], it["qrCode"]) })
    }

    @Test
    fun scannerReturnsTheMerchOutcomeTogglesTheTorchAndExplainsADeniedCamera() {
        // The flash feature and camera permission are set before the scanner opens, so the torch
        // icon and camera path are available.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = Screens.signInToMain()
        val merch = open(ContentDetailsActivity::class.java, ContentDetailsActivity.getStartIntent(main, Category.MERCH))
        click(merch, R.id.buttonAddContent)
        val scanner = scanFor(merch, "tshirt-K7Q2M9")
        assertEquals(MerchQrScannerResult.SUCCESS, shadowOf(scanner).resultIntent.getSerializableExtra(QRScannerActivity.RESULT_QR_SCANNER))
        val ava = remote("profiles", "fan-ava")
        // Firestore returns whole numbers as Long, so the expected counts are 2L.
        assertEquals(2L to listOf(mapOf("id" to "tshirt", "count" to 2L)), ava["noOfMerch"] to ava["merch"])

        // Again, with the torch on and off: the code already redeemed is told on the merch screen.
        click(merch, R.id.buttonAddContent)
        // Each torch click swaps the icon: the first shows the flash-off drawable, the second the
        // flash-on one.
        scanFor(merch, "tshirt-K7Q2M9") { torch ->
            val flash = torch.findViewById<ImageView>(R.id.qrScannerToolbarFlashIcon)
            click(torch, R.id.qrScannerToolbarFlashIcon)
            assertEquals(R.drawable.ic_flash_off_with_ripple, shadowOf(flash.drawable).createdFromResId)
            click(torch, R.id.qrScannerToolbarFlashIcon)
            assertEquals(R.drawable.ic_flash_on_with_ripple, shadowOf(flash.drawable).createdFromResId)
        }
        assertEquals("This QR code has already been used.", ShadowToast.getTextOfLatestToast())

        // With the permission denied, the new scanner asks for CAMERA. Answering DENIED for
        // request code 200 brings up the Settings dialog, and Cancel finishes the scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        click(merch, R.id.buttonAddContent)
        val denied = open(QRScannerActivity::class.java, shadowOf(merch).nextStartedActivityForResult.intent)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(denied).lastRequestedPermission.requestedPermissions.toList())
        denied.onRequestPermissionsResult(200, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Allow camera access in Settings", dialog.findViewById<TextView>(R.id.simpleDialogMessage).text.toString())
        assertEquals("Settings", dialog.findViewById<TextView>(R.id.simpleDialogDoneButton).text.toString())
        dialog.findViewById<View>(R.id.simpleDialogCancelButton).performClick()
        assertTrue(denied.isFinishing)
    }
}
