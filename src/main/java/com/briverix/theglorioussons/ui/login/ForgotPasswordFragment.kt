package com.briverix.theglorioussons.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.addOnBeforeTextChange
import com.briverix.theglorioussons.util.view.LeftIconToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlin.text.isBlank

class ForgotPasswordFragment : Fragment() {

    private var navigationController: LoginController.Navigation? = null
    private var parentViewController: LoginController.View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView()
            .findViewById<LeftIconToolbar>(R.id.forgotPasswordToolbar)
            .setTitle(R.string.account_forgot_reset_password)

        // Without arguments both controllers stay null, so back and reset taps do nothing, since
        // every call goes through a safe call.
        this.arguments?.let {
            navigationController =
                it.getSerializable(EXTRA_NAVIGATION_CONTROLLER) as? LoginController.Navigation
            parentViewController =
                it.getSerializable(EXTRA_VIEW_CONTROLLER) as? LoginController.View
        }

        setupClickListener()
        setupEditText()
    }

    private fun setupClickListener() {
        requireView().findViewById<LeftIconToolbar>(R.id.forgotPasswordToolbar).setIcon(
            R.drawable.ic_back_with_ripple
        ) {
            navigationController?.onAuthenticationBackPressed()
        }

        requireView().findViewById<TextView>(R.id.resetButton).setOnClickListener {
            val email = requireView().findViewById<TextInputEditText>(R.id.emailEditText).text.toString()

            // Blank or whitespace-only input shows the empty-email error on the layout instead of
            // calling onForgotPassword.
            if (email.isNotEmpty() && !email.isBlank()) {
                parentViewController?.onForgotPassword(email)
            } else {
                requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout)
                    .error = getString(R.string.email_empty_error)
            }
        }
    }

    private fun setupEditText() {
        // Any edit clears a shown error, so it disappears as soon as the user starts correcting
        // the email.
        requireView().findViewById<TextInputEditText>(R.id.emailEditText)
            .addOnBeforeTextChange { _, _, _, _ ->
                requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).error = null
            }
    }

    companion object {
        private const val EXTRA_NAVIGATION_CONTROLLER = "EXTRA_NAVIGATION_CONTROLLER"
        private const val EXTRA_VIEW_CONTROLLER = "EXTRA_VIEW_CONTROLLER"


        /**
         * Create the fragment through this factory, because the controllers travel in the
         * arguments bundle where onViewCreated reads them. A fragment built with the bare
         * constructor gets no controllers.
         */
        fun newInstance(
            navigationController: LoginController.Navigation,
            parentViewController: LoginController.View
        ): ForgotPasswordFragment {
            val fragment = ForgotPasswordFragment()
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_NAVIGATION_CONTROLLER, navigationController)
            bundle.putSerializable(EXTRA_VIEW_CONTROLLER, parentViewController)

            fragment.arguments = bundle
            return fragment

        }
    }
}
