/*
 * Shows one form for either signing in or creating an account, chosen by a boolean kept in the
 * fragment's arguments so the mode survives re-creation. onViewCreated lays out the chosen mode,
 * then wires the click handlers, the per-field error clearing, the QR underline styling and the
 * observer of the shared LoginViewModel. Sign-in hands email and password straight to the host's
 * LoginController.View. Account creation sends a ProfileModel and the password to the view model,
 * whose validProfileLiveData then drives the loader, the hand-off to the host, or per-field
 * errors. The QR value can be typed or filled from QRScannerActivity's result.
 */
package com.briverix.theglorioussons.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.ui.scanner.RequestCodeQRScanner
import com.briverix.theglorioussons.util.addOnBeforeTextChange
import com.briverix.theglorioussons.util.convertDpToPixel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.fragment_authentication.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The framework re-creates fragments through this no-argument constructor; the re-created one
 * takes both controllers from its host activity and the mode from its arguments in onAttach.
 */
class AuthenticationFragment() : Fragment() {

    /**
     * Set by the secondary constructor and then set again in onAttach from the host context.
     * Reading them before either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var navigationController: LoginController.Navigation
    private lateinit var parentViewController: LoginController.View
    private var isCreateAccountMode: Boolean = false

    /**
     * The flag goes into the arguments as well as the field, so a fragment re-created through the
     * no-argument constructor gets the same mode back in onAttach.
     */
    constructor(navigationController: LoginController.Navigation, parentViewController: LoginController.View, isCreateAccountMode: Boolean = false) : this() {
        this.navigationController = navigationController
        this.parentViewController = parentViewController
        this.isCreateAccountMode = isCreateAccountMode
        arguments = Bundle().apply { putBoolean(EXTRA_IS_CREATE_ACCOUNT_MODE, isCreateAccountMode) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // These casts replace any controllers passed to the constructor. The host activity must
        // implement both interfaces, or onAttach throws ClassCastException.
        navigationController = context as LoginController.Navigation
        parentViewController = context as LoginController.View
        // With no arguments, or no stored key, the fragment falls back to sign-in mode.
        isCreateAccountMode = arguments?.getBoolean(EXTRA_IS_CREATE_ACCOUNT_MODE) ?: false
    }

    /**
     * sharedViewModel scopes the LoginViewModel to the host activity, so the host gets the same
     * instance.
     */
    private val loginViewModel: LoginViewModel by sharedViewModel()

    // region Life cycle
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_authentication, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // handleCreateAccountMode never touches forgotPasswordButton, so in create mode its
        // visibility is whatever the layout declares.
        if (isCreateAccountMode) handleCreateAccountMode() else handleLoginMode()
        setupClickListeners()
        setupEditTexts()
        observeValidProfileLiveData()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for the PASSBOOK request code fills the field, so a cancelled scan
        // leaves the current value in place.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodeQRScanner.PASSBOOK.value() && data != null) {
            // setText also fires the QR TextWatcher, so a scanned value switches the underline to
            // its filled style. A missing extra gives null and is ignored.
            data.getStringExtra("com.briverix.RESULT_QR_SCANNER")?.let { result ->
                qrEditText.setText(result)
                qrEditText.ellipsize = TextUtils.TruncateAt.END
            }
        }
    }
    // endregion

    // region Initiate layout
    private fun handleLoginMode() {
        authenticationToolbar.setTitle(R.string.sign_in)
        actionButton.text = getString(R.string.sign_in)
        // Sign-in needs only email and password, so the QR, name, username and newsletter controls
        // are hidden.
        qrTextInputLayout.visibility = View.GONE
        qrScanImageView.visibility = View.GONE
        qrScanBottomView.visibility = View.GONE
        nameTextInputLayout.visibility = View.GONE
        usernameTextInputLayout.visibility = View.GONE
        newsCheckBox.visibility = View.GONE
        forgotPasswordButton.visibility = View.VISIBLE
    }

    private fun handleCreateAccountMode() {
        authenticationToolbar.setTitle(R.string.create_account)
        actionButton.text = getString(R.string.register)
        qrTextInputLayout.visibility = View.VISIBLE
        qrScanImageView.visibility = View.VISIBLE
        qrScanBottomView.visibility = View.VISIBLE
        nameTextInputLayout.visibility = View.VISIBLE
        usernameTextInputLayout.visibility = View.VISIBLE
        newsCheckBox.visibility = View.VISIBLE
    }
    // endregion

    // region Listeners
    private fun setupClickListeners() {
        setupOnBackIconClickListener()
        setupOnActionButtonClickListener()
        setupOnForgotPasswordClickListener()
        setupOnQrScanClickListener()

    }

    private fun setupOnBackIconClickListener() {
        authenticationToolbar.setIcon(R.drawable.ic_back_with_ripple) {
            navigationController.onAuthenticationBackPressed()
        }
    }

    private fun setupOnActionButtonClickListener() {
        actionButton.setOnClickListener {
            val email = emailEditText.text.toString()
            val password = passwordEditText.text.toString()

            // Only account creation goes through the view model's validation. Sign-in sends the
            // raw fields to the host unchecked.
            if (isCreateAccountMode) {
                val name = nameEditText.text.toString()
                val username = usernameEditText.text.toString()
                // Both a null and an empty QR field become an empty string in the ProfileModel.
                val qr = if (qrEditText.text.isNullOrEmpty()) "" else qrEditText.text.toString()
                val isNewsChecked = newsCheckBox.isChecked
                val profileModel = ProfileModel(name, username, email, qr, isNewsChecked)
                // Nothing is returned here. The result arrives through validProfileLiveData,
                // handled in observeValidProfileLiveData.
                loginViewModel.onCreateAccountClicked(profileModel, password)
            } else {
                parentViewController.onLogin(email, password)
            }
        }
    }

    private fun setupOnForgotPasswordClickListener() {
        forgotPasswordButton.setOnClickListener { navigationController.goToForgotPassword() }
    }

    private fun setupOnQrScanClickListener() {
        qrScanImageView.setOnClickListener {
            // When the fragment is detached, activity is null and the tap does nothing. The
            // fragment's own startActivityForResult routes the result back to this fragment's
            // onActivityResult.
            activity?.let { activity ->
                startActivityForResult(QRScannerActivity.getStartIntent(activity, false), RequestCodeQRScanner.PASSBOOK.value())
            }

        }
    }
    // endregion

    // region Listen to edit text changes
    private fun setupEditTexts() {
        setupNameEditText()
        setupUsernameEditText()
        setupEmailEditText()
        setupPasswordEditText()
        setupQrEditText()
    }

    private fun setupNameEditText() {
        // Any edit clears the error the observer may have set, so a field's message disappears on
        // the next keystroke. The other field setups follow the same pattern.
        nameEditText.addOnBeforeTextChange { _, _, _, _ ->
            nameTextInputLayout.error = null
        }
    }

    /**
     * Assigning the array replaces any filters set in the layout. Each inserted chunk is returned
     * without its whitespace, so pasting "a b" inserts "ab".
     */
    private fun setupUsernameEditText() {
        // Keeps whitespace out of usernames
        usernameEditText.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            source.toString().filterNot { it.isWhitespace() }
        })
        usernameEditText.addOnBeforeTextChange { _, _, _, _ ->
            usernameTextInputLayout.error = null
        }
    }

    private fun setupEmailEditText() {
        emailEditText.addOnBeforeTextChange { _, _, _, _ ->
            emailTextInputLayout.error = null
        }
    }

    private fun setupPasswordEditText() {
        passwordEditText.addOnBeforeTextChange { _, _, _, _ ->
            passwordTextInputLayout.error = null
        }
    }

    /**
     * The watcher is returned, but setupEditTexts ignores it, so it stays registered for the life
     * of the view.
     */
    private fun setupQrEditText(): TextWatcher {
        val qrEditTextListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {

                    // A blank value, including whitespace only, shows a 1dp neutral-tinted
                    // underline. Any other value shows a 2dp light-colored one.
                    if (it.isBlank()) {
                        qrScanBottomView.setBackgroundColor(qrScanBottomView.resources.getColor(R.color.color_input_background_tint, null))
                        qrScanBottomView.layoutParams.height = convertDpToPixel(qrScanBottomView.context, 1f).toInt()
                    } else {
                        qrScanBottomView.setBackgroundColor(qrScanBottomView.resources.getColor(R.color.color_light, null))
                        qrScanBottomView.layoutParams.height = convertDpToPixel(qrScanBottomView.context, 2f).toInt()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        }
        qrEditText.addTextChangedListener(qrEditTextListener)
        return qrEditTextListener
    }
    // endregion

    private fun observeValidProfileLiveData() {
        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed while the
        // fragment itself lives on.
        loginViewModel.validProfileLiveData.observeNonNull(viewLifecycleOwner) {
            val outcome = it.contentIfNotHandled
            // If contentIfNotHandled gives null, no branch matches and nothing happens.
            when (outcome) {
                is Outcome.Progress -> {
                    parentViewController.showLoading(true)
                }
                is Outcome.Success -> {
                    // The loader shown on Progress is not hidden here. The host receives the
                    // validated profile and password to finish account creation.
                    parentViewController.onCreateAccount(outcome.data.profileModel, outcome.data.password)
                }
                is Outcome.Failure -> {
                    // hide loader
                    parentViewController.showLoading(false)

                    // Each invalid field puts its message on its own input layout. The edit
                    // listeners clear it again, and a value not listed here changes nothing.
                    when (outcome.genericError) {
                        ProfileInvalidDataField.INVALID_NAME -> nameTextInputLayout.error = getString(R.string.name_required)
                        ProfileInvalidDataField.INVALID_USERNAME -> usernameTextInputLayout.error = getString(R.string.username_already_exits)
                        ProfileInvalidDataField.INVALID_EMPTY_USERNAME -> usernameTextInputLayout.error = getString(R.string.username_required)
                        ProfileInvalidDataField.INVALID_EMAIL -> emailTextInputLayout.error = getString(R.string.email_empty_error)
                        ProfileInvalidDataField.INVALID_PASSWORD -> passwordTextInputLayout.error = getString(R.string.password_empty_error)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Arguments key that carries the mode from the secondary constructor to onAttach.
         */
        private const val EXTRA_IS_CREATE_ACCOUNT_MODE = "EXTRA_IS_CREATE_ACCOUNT_MODE"
    }
}
