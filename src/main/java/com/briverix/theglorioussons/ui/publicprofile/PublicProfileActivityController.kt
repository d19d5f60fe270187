/*
 * Declares the toolbar contract that PublicProfileActivity implements.
 */
package com.briverix.theglorioussons.ui.publicprofile

interface PublicProfileActivityController {
    interface View {
        fun setToolbarTitle(name: String)
        fun setOnBackIconClickListener()
    }
}
