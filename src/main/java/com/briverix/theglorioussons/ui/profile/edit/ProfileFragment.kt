/*
 * Runs the screen for editing the user's profile and carries each edit through the view model.
 * onViewCreated wires clicks, input filters, text watchers and LiveData observers before it asks
 * for the profile. After that, every field edit, picked photo or scanned QR code goes to
 * checkIfProfileFieldChanged, and the result of that check shows or hides the host toolbar's
 * confirm button. Pressing confirm gathers every field, the picker date and any picked image into
 * onConfirmIconClicked. The outcome comes back as a loading state, a toast or an error on a field.
 * The image chooser and the QR scanner report back through onActivityResult, and a cancelled one
 * sends a sentinel string instead of a value.
 */
package com.briverix.theglorioussons.ui.profile.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.ProfileDataField
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivityController
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.ui.scanner.RequestCodeQRScanner
import com.briverix.theglorioussons.util.addOnBeforeTextChange
import com.briverix.theglorioussons.util.getDate
import com.briverix.theglorioussons.util.getFileExtension
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import com.briverix.theglorioussons.util.updateDoB
import com.briverix.theglorioussons.util.view.DatePickerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar
import java.util.Date

/**
 * Gets its ProfileViewModel through BaseFragment's type argument and inflates fragment_profile,
 * and it finds every view again with findViewById each time it needs one instead of holding
 * references.
 */
class ProfileFragment : BaseFragment<ProfileViewModel>(ProfileViewModel::class) {

    /**
     * Points at the host activity only when that activity is a ProfileActivity; otherwise it stays
     * null, and the toolbar button visibility updates are skipped through the safe call.
     */
    private var profileActivityViewController: ProfileActivityController.View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast gives null instead of throwing when a different activity hosts this
        // fragment.
        profileActivityViewController = activity as? ProfileActivity

        // Each setup step calls requireView, which works here because onCreateView has already
        // returned the view.
        initViews()
        setupClickListeners()
        // The watchers are in place before any profile arrives, so the setText calls in
        // observeProfileLiveData also fire them and report the loaded values to
        // checkIfProfileFieldChanged.
        setupEditTexts()
        observeLiveData()

        // The profile is fetched once for the form, so returns from the image chooser and the QR
        // scanner keep the user's unsaved edits.
        viewModel.getProfile()
    }

    /**
     * Both handlers run for every result, and each one acts only when the request code is its own,
     * so at most one of them responds.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResultPickImage(requestCode, resultCode, data)
        handleActivityResultScanQr(requestCode, resultCode, data)
    }

    /**
     * A successful pick keeps the URI for the upload on confirm and asks the view model to load it
     * for the preview. An OK result without a data URI does nothing, and any other result code
     * reports PICK_PHOTO_CANCELED as the PHOTO field's value.
     */
    private fun handleActivityResultPickImage(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                data?.data?.also { uri ->
                    imageUri = uri
                    viewModel.loadPictureFromStorage(uri)
                }
            } else {
                viewModel.checkIfProfileFieldChanged(PICK_PHOTO_CANCELED, ProfileDataField.PHOTO)
            }
        }
    }

    /**
     * Handles the result of the scanner started from syncPassportButton, since both use the
     * PASSBOOK request code.
     */
    private fun handleActivityResultScanQr(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodeQRScanner.PASSBOOK.value()) {

            if (resultCode == Activity.RESULT_OK) {
                // If the extra is missing, qrCode is null and the also block is skipped, so an OK
                // result without a code changes nothing.
                val qrCode =
                    data?.getStringExtra("com.briverix.RESULT_QR_SCANNER")
                qrCode?.also {
                    viewModel.updateQRCode(it)
                }
            }
            else {
                // A cancelled scan reports the QR_SCAN_CANCELED sentinel as the QR_CODE field's
                // value, the same field that a successful update later sets to an empty string.
                viewModel.checkIfProfileFieldChanged(QR_SCAN_CANCELED, ProfileDataField.QR_CODE)
            }
        }
    }

    /**
     * Smooth scrolling is turned on here for the smoothScrollBy call that reveals the date picker
     * when it opens.
     */
    private fun initViews() {
        val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)
        scrollView.isSmoothScrollingEnabled = true

        initDatePicker()
    }

    /**
     * Starts the picker at the current year with 1 and 1 for month and day; when a profile
     * arrives, its date of birth is passed to updateDoB with the same picker.
     */
    private fun initDatePicker() {
        val datePicker = requireView().findViewById<DatePickerView>(R.id.datePicker)
        datePicker.init(
            Calendar.getInstance().get(Calendar.YEAR),
            1,
            1
        ) { _, year, monthOfYear, dayOfMonth ->
            // The picker reports zero-based months
            // Arguments are passed as month, day, year. For example, picking 5 March 1990 passes
            // 3, 5, 1990 to the format string.
            requireView().findViewById<TextInputEditText>(R.id.dobEditText)
                .setText(
                    getString(
                        R.string.format_date_of_birth_profile,
                        monthOfYear + 1,
                        dayOfMonth,
                        year
                    )
                )
        }
        // The maximum date is the current time in milliseconds, so a date of birth in the future
        // cannot be picked.
        datePicker.maxDate = Date().time
    }

    /**
     * Every listener below must be attached after the view exists, and the toolbar one needs the
     * host activity's layout as well.
     */
    private fun setupClickListeners() {
        requireView().findViewById<ImageView>(R.id.profileImageView).setOnClickListener {
            handleProfileImageClicked()
        }

        requireView().findViewById<TextView>(R.id.addPhotoButton).setOnClickListener {
            handleProfileImageClicked()
        }

        requireView().findViewById<TextInputEditText>(R.id.dobEditText).setOnClickListener {
            handleDateOfBirthClicked()
        }

        // The scanner is started with the PASSBOOK request code so that handleActivityResultScanQr
        // picks up its result.
        requireView().findViewById<TextView>(R.id.syncPassportButton).setOnClickListener {
            activity?.also { activity ->
                startActivityForResult(QRScannerActivity.getStartIntent(activity, false), RequestCodeQRScanner.PASSBOOK.value())
            }
        }

        // The toolbar belongs to the activity's layout, not the fragment's, so it is looked up
        // through the activity. If the activity or either view is missing, the safe-call chain
        // leaves the confirm button without a listener.
        activity?.findViewById<View>(R.id.profileToolbar)
            ?.findViewById<TextView>(R.id.toolbarTextButton)
            ?.apply {
                setOnClickListener {
                    handleConfirmIconClicked()
                }
            }

        requireView().findViewById<TextView>(R.id.logoutButton).setOnClickListener {
            viewModel.logout()
        }
    }

    /**
     * Both the photo and the "add photo" button open a chooser over ACTION_GET_CONTENT for any
     * image type. The result returns to onActivityResult with PICK_IMAGE_REQUEST_CODE.
     */
    private fun handleProfileImageClicked(): Intent {
        val intent = Intent()
        intent.type = IMAGE_MIME_TYPE
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.select_picture_profile)),
            PICK_IMAGE_REQUEST_CODE
        )
        return intent
    }

    /**
     * Works as a toggle: a hidden picker is shown and the confirm drawable appears at the end of
     * the date field, while a visible picker is hidden and the drawable is cleared.
     */
    private fun handleDateOfBirthClicked() {
        val datePicker = requireView().findViewById<DatePickerView>(R.id.datePicker)

        if (datePicker.visibility == View.GONE) {
            datePicker.visibility = View.VISIBLE
            requireView().findViewById<TextInputEditText>(R.id.dobEditText)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_confirm_dob_with_ripple,
                    0
                )

            // The 100 ms delay gives a layout pass time to measure the picker that was just made
            // visible, so that scrolling by its height brings it into view.
            Handler().postDelayed({
                requireView().findViewById<ScrollView>(R.id.scrollView).smoothScrollBy(0, datePicker.height)
            }, 100)
        } else {
            datePicker.visibility = View.GONE
            requireView().findViewById<TextInputEditText>(R.id.dobEditText)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
        }
    }

    /**
     * Hides the keyboard, reads every form field and hands the values to the view model in one
     * call.
     */
    private fun handleConfirmIconClicked() {
        (activity as? AppCompatActivity)?.also {
            hideKeyboard(it)
        }
        val name = requireView().findViewById<TextInputEditText>(R.id.nameEditText)?.text.toString()
        val email = requireView().findViewById<TextInputEditText>(R.id.emailEditText)?.text.toString()
        val username = requireView().findViewById<TextInputEditText>(R.id.usernameEditText)?.text.toString()
        val street = requireView().findViewById<TextInputEditText>(R.id.streetEditText)?.text.toString()
        val city = requireView().findViewById<TextInputEditText>(R.id.cityEditText)?.text.toString()
        val postalCode =
            requireView().findViewById<TextInputEditText>(R.id.postalCodeEditText)?.text.toString()
        val country =
            requireView().findViewById<TextInputEditText>(R.id.countryEditText)?.text.toString()
        val datePicker = requireView().findViewById<DatePickerView>(R.id.datePicker)
        // The date comes from the picker through getDate, not from the text in dobEditText, and it
        // falls back to an empty string only when the picker view is not found.
        val date = datePicker?.let { getDate(it) } ?: ""
        // The argument order is name, username, email, which differs from the order the fields are
        // read in above, so keep the positions matched to the view model's signature. imageUri is
        // null unless a pick succeeded, and its extension comes from getFileExtension.
        viewModel.onConfirmIconClicked(
            name,
            username,
            email,
            street,
            city,
            postalCode,
            country,
            date,
            imageUri,
            getFileExtension(imageUri, context)
        )
    }

    /**
     * Every field follows one pattern: a before-change hook clears that field's error, and an
     * after-change watcher sends the whole new text with the field's tag to
     * checkIfProfileFieldChanged.
     */
    private fun setupEditTexts() {
        setupNameEditText()
        setupUsernameEditText()
        setupEmailEditText()
        setupStreetEditText()
        setupCityEditText()
        setupPostalCodeEditText()
        setupCountryEditText()
        setupDateOfBirthEditText()
    }

    /**
     * Any edit clears the name error, so the INVALID_NAME message set after a failed update shows
     * only until the user types in this field.
     */
    private fun setupNameEditText() =
        requireView().findViewById<TextInputEditText>(R.id.nameEditText)
            .apply {
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.nameTextInputLayout).error = null
                }
                // Only afterTextChanged does any work, so the view model always sees the complete
                // text and not the partial change.
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.NAME
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * Like the name field, but tagged USERNAME, and with an input filter that runs before the
     * watchers see any text.
     */
    private fun setupUsernameEditText() =
        requireView().findViewById<TextInputEditText>(R.id.usernameEditText)
            .apply {
                // Usernames cannot contain whitespace
                filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
                    val input = source.subSequence(start, end)
                    // Returning null keeps the input unchanged, and otherwise the input is
                    // replaced by the same text with whitespace removed. For example, typing or
                    // pasting "ann lee" inserts "annlee". This assignment replaces the view's
                    // whole filter array, so any other filter has to be added to this array.
                    if (input.any { it.isWhitespace() }) input.filterNot { it.isWhitespace() } else null
                })

                // Clears the error set for either INVALID_USERNAME or INVALID_EMPTY_USERNAME,
                // since both use this layout.
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout).error = null
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.USERNAME
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * Same pattern tagged EMAIL; the error cleared here is the one that INVALID_EMAIL sets after a
     * failed update.
     */
    private fun setupEmailEditText() =
        requireView().findViewById<TextInputEditText>(R.id.emailEditText)
            .apply {
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).error = null
                }

                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.EMAIL
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * Same pattern tagged STREET. No failure case in observeProfileUpdateLiveData sets an error on
     * this layout, and the profile's location value is written into this field.
     */
    private fun setupStreetEditText() =
        requireView().findViewById<TextInputEditText>(R.id.streetEditText)
            .apply {
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.streetTextInputLayout).error = null
                }

                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.STREET
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * Same pattern tagged CITY; no failure case in observeProfileUpdateLiveData sets an error on
     * this layout.
     */
    private fun setupCityEditText() =
        requireView().findViewById<TextInputEditText>(R.id.cityEditText)
            .apply {
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.cityTextInputLayout).error = null
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.CITY
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * Same pattern tagged POSTAL_CODE; no failure case in observeProfileUpdateLiveData sets an
     * error on this layout.
     */
    private fun setupPostalCodeEditText() =
        requireView().findViewById<TextInputEditText>(R.id.postalCodeEditText)
            .apply {
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.postalCodeTextInputLayout).error = null
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.POSTAL_CODE
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * Same pattern tagged COUNTRY; no failure case in observeProfileUpdateLiveData sets an error
     * on this layout.
     */
    private fun setupCountryEditText() =
        requireView().findViewById<TextInputEditText>(R.id.countryEditText)
            .apply {
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.countryTextInputLayout).error = null
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.COUNTRY
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * The date text changes through the picker callback in initDatePicker and through the profile
     * observer. Both go through setText, so both reach this watcher with DATE_OF_BIRTH.
     */
    private fun setupDateOfBirthEditText() =
        requireView().findViewById<TextInputEditText>(R.id.dobEditText)
            .apply {
                addOnBeforeTextChange(this) { _, _, _, _ ->
                    requireView().findViewById<TextInputLayout>(R.id.dobTextInputLayout).error = null
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.checkIfProfileFieldChanged(
                            s.toString(),
                            ProfileDataField.DATE_OF_BIRTH
                        )
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }

    /**
     * Each observer is bound to this fragment as lifecycle owner and is given only non-null
     * values.
     */
    private fun observeLiveData() {
        observeProfileLiveData()
        observeProfileUpdateLiveData()
        observeQrCodeLiveData()
        observeProfileFieldsChangedLiveData()
        observeLogoutLiveData()
        observeProfilePictureLiveData()
        observeProfileSynchronizedLiveData()
    }

    /**
     * Fills the form from the fetched profile. The profile's location field goes into the street
     * field, the date string goes into both the text field and the picker, and the photo URL is
     * loaded by Glide as a circle with a placeholder while it loads.
     */
    private fun observeProfileLiveData() {
        viewModel.profileLiveData.observeNonNull(this) { profile ->
            requireView().findViewById<TextInputEditText>(R.id.nameEditText)
                .setText(profile.name)

            requireView().findViewById<TextInputEditText>(R.id.usernameEditText)
                .setText(profile.username)

            requireView().findViewById<TextInputEditText>(R.id.emailEditText)
                .setText(profile.email)

            requireView().findViewById<TextInputEditText>(R.id.streetEditText)
                .setText(profile.location)

            requireView().findViewById<TextInputEditText>(R.id.cityEditText)
                .setText(profile.city)

            requireView().findViewById<TextInputEditText>(R.id.postalCodeEditText)
                .setText(profile.postalCode)

            requireView().findViewById<TextInputEditText>(R.id.countryEditText)
                .setText(profile.country)

            requireView().findViewById<TextInputEditText>(R.id.dobEditText)
                .setText(profile.dateOfBirth)

            val datePickerView = requireView().findViewById<DatePickerView>(R.id.datePicker)
            updateDoB(datePickerView, profile.dateOfBirth)

            Glide.with(this)
                .load(profile.photoUrl)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.ic_profile_placeholder)
                .into(requireView().findViewById<ImageView>(R.id.profileImageView))
        }
    }

    /**
     * Handles the save flow: progress hides the form behind the loading layout, while success and
     * failure both show the form again.
     */
    private fun observeProfileUpdateLiveData() {
        viewModel.profileUpdatedLiveData.observeNonNull(this) {
            // When contentIfNotHandled yields null, no branch matches and the event is ignored.
            when (val event = it.contentIfNotHandled) {
                is Outcome.Progress -> showLoading(true)
                is Outcome.Success -> {
                    showLoading(false)
                    context?.apply {
                        toast(this, getString(R.string.updated_profile))
                    }
                }
                is Outcome.Failure -> {
                    showLoading(false)
                    // Only failures whose genericError is a ProfileInvalidDataField mark a field;
                    // any other error, or null, just ends the loading state without a message.
                    when (event.genericError as? ProfileInvalidDataField) {
                        ProfileInvalidDataField.INVALID_NAME -> {
                            requireView().findViewById<TextInputLayout>(R.id.nameTextInputLayout)
                                ?.apply {
                                    error = getString(R.string.name_required)
                                }
                        }
                        ProfileInvalidDataField.INVALID_EMAIL -> {
                            requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout)
                                ?.apply {
                                    error = getString(R.string.email_empty_error)
                                }
                        }
                        // The two username failures write different messages to the same layout.
                        ProfileInvalidDataField.INVALID_USERNAME -> {
                            requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout)
                                ?.apply {
                                    error = getString(R.string.username_already_exits)
                                }
                        }
                        ProfileInvalidDataField.INVALID_EMPTY_USERNAME -> {
                            requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout)
                                ?.apply {
                                    error = getString(R.string.username_required)
                                }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the outcome of updateQRCode as a toast; states other than the three listed are
     * ignored.
     */
    private fun observeQrCodeLiveData() {
        viewModel.qrCodeLiveData.observeNonNull(this) {

            when (it.createAccountState) {
                CreateAccountState.OK -> {
                    // On success an empty string is reported as the QR_CODE value, in place of the
                    // QR_SCAN_CANCELED sentinel a cancelled scan would have sent.
                    viewModel.checkIfProfileFieldChanged("", ProfileDataField.QR_CODE)

                    context?.apply {
                        toast(this, getString(R.string.qr_updated))
                    }
                }
                CreateAccountState.QR_USED -> {
                    context?.apply {
                        toast(this, getString(R.string.qr_already_used))
                    }
                }
                CreateAccountState.QR_NOT_FOUND -> {
                    context?.apply {
                        toast(this, getString(R.string.api_signup_invalid_qr))
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * The emitted value decides whether the toolbar's confirm button shows; this has no effect
     * when the host is not a ProfileActivity.
     */
    private fun observeProfileFieldsChangedLiveData() {
        viewModel.profileFieldsChangedLiveData.observeNonNull(this) {
            profileActivityViewController?.setToolbarTextButtonVisibility(it)
        }
    }

    /**
     * After logout, LoginActivity starts in a new task, and the existing task is cleared so Back
     * cannot return to the profile.
     */
    private fun observeLogoutLiveData() {
        viewModel.logoutLiveData.observeNonNull(this) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            // The C_SID extra is copied from the host activity's intent to the login intent, and
            // it is null when the host intent lacks it.
            val sid = activity?.intent?.getStringExtra("C_SID")
            intent.putExtra("C_SID", sid)
            startActivity(intent)
        }
    }

    /**
     * Shows the picked image as a circle in the same view the profile photo uses, replacing it,
     * and with no placeholder.
     */
    private fun observeProfilePictureLiveData() {
        viewModel.pictureLiveData.observeNonNull(this) {
            Glide.with(this)
                .asBitmap()
                .load(it)
                .apply(RequestOptions.circleCropTransform())
                .into(requireView().findViewById<ImageView>(R.id.profileImageView))
        }
    }

    private fun observeProfileSynchronizedLiveData() {
        viewModel.isProfileSynchronizedLiveData.observeNonNull(this) {

        }
    }

    /**
     * Keeps exactly one of the loading layout and the form scroll view visible.
     */
    private fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
        }
    }

    /**
     * Holds the last successfully picked image for handleConfirmIconClicked, and stays null until
     * a pick succeeds.
     */
    private var imageUri: Uri? = null

    /**
     * The request code must differ from the QR scanner's code so that onActivityResult sends each
     * result to one handler only. The two cancel strings are sent as field values so the view
     * model can tell a cancelled pick or scan from real content.
     */
    companion object {
        private const val IMAGE_MIME_TYPE = "image/*"
        private const val PICK_IMAGE_REQUEST_CODE = 100
        private const val PICK_PHOTO_CANCELED = "pick_photo_canceled"
        private const val QR_SCAN_CANCELED = "qr_scan_canceled"
    }
}
