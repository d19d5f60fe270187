package com.briverix.theglorioussons.ui.base

import androidx.lifecycle.ViewModel

import io.realm.Realm

/**
 * A view model with its own instance of the default Realm, opened with the view model and closed
 * when it is cleared. Subclasses that override onCleared must call super.
 */
abstract class BaseViewModel : ViewModel() {

    private val realm: Realm = Realm.getDefaultInstance()

    fun getRealm(): Realm = realm

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }
}
