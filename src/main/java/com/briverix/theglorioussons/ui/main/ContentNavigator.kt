package com.briverix.theglorioussons.ui.main

import android.view.View

interface ContentNavigator {
    /**
     * Only edit profile and rewards accept a missing view; every other destination requires one.
     */
    fun navigateToEditProfile(view: View? = null)
    fun navigateToMerch(view: View)
    fun navigateToAlbums(view: View)
    fun navigateToConcerts(view: View)
    fun navigateToMemorabilia(view: View)
    fun navigateToStamps(view: View)
    fun navigateToRewards(view: View?)
}
