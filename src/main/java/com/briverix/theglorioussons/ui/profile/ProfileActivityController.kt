package com.briverix.theglorioussons.ui.profile

/**
 * Lets other screen code show or hide the profile toolbar's text button.
 */
interface ProfileActivityController {
    interface View {
        fun setToolbarTextButtonVisibility(isVisible: Boolean)
    }
}
