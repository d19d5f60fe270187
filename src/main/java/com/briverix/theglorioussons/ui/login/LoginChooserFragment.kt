package com.briverix.theglorioussons.ui.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import kotlinx.android.synthetic.main.fragment_login_chooser.*

/**
 * The first login screen: the ways to sign in (Facebook, Google, e-mail) and to create an account.
 * The framework re-creates fragments through the no-argument constructor; the re-created one
 * takes the controller from its host activity in onAttach.
 */
class LoginChooserFragment() : Fragment() {

    private lateinit var navigationController: LoginController.Navigation

    constructor(navigationController: LoginController.Navigation) : this() {
        this.navigationController = navigationController
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        navigationController = context as LoginController.Navigation
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_login_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        facebookLoginButton.setOnClickListener { navigationController.goToFacebookLogin() }
        googleLoginButton.setOnClickListener { navigationController.goToGoogleLogin() }
        emailLoginButton.setOnClickListener { navigationController.goToManualLogin() }
        createAccountButton.setOnClickListener { navigationController.goToManualSignUp() }
    }
}
