/*
 * Declares the callbacks a login host provides. Navigation moves between the login, sign-up and
 * forgot-password steps. View shows loading and handles the login, password-reset and
 * account-creation requests. Both extend Serializable.
 */
package com.briverix.theglorioussons.ui.login

import com.briverix.theglorioussons.data.model.ProfileModel

import java.io.Serializable

interface LoginController {

    interface Navigation : Serializable {

        fun onAuthenticationBackPressed()

        fun goToFacebookLogin()

        fun goToGoogleLogin()

        fun goToManualLogin()

        fun goToManualSignUp()

        fun goToForgotPassword()
    }

    interface View : Serializable {

        fun showLoading(value: Boolean)

        fun onLogin(email: String, password: String)

        fun onForgotPassword(email: String)

        fun onCreateAccount(profileModel: ProfileModel, password: String)
    }

}
