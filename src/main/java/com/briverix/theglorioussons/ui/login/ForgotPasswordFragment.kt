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

        // Both controllers are the host activity, so a re-created fragment takes them from its new
        // host. In another host they stay null, and back and reset taps do nothing, since every
        // call goes through a safe call.
        navigationController = activity as? LoginController.Navigation
        parentViewController = activity as? LoginController.View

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

        /**
         * The controllers are kept in the fragment, not in its arguments: an activity cannot be
         * written into the saved state, and a re-created fragment must reach its new host.
         */
        fun newInstance(
            navigationController: LoginController.Navigation,
            parentViewController: LoginController.View
        ): ForgotPasswordFragment {
            val fragment = ForgotPasswordFragment()
            fragment.navigationController = navigationController
            fragment.parentViewController = parentViewController
            return fragment

        }
    }
}
