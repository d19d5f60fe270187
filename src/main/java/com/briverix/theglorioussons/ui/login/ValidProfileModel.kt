package com.briverix.theglorioussons.ui.login

import com.briverix.theglorioussons.data.model.ProfileModel

/**
 * A sign-up form that passed the checks, with the password the account is created with.
 */
data class ValidProfileModel(val profileModel: ProfileModel, val password: String)
