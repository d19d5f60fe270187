/*
 * Starts the app's services once per process, in order: Realm with the default configuration every
 * later Realm.getDefaultInstance uses, purchases with the key from resources, then Koin.
 */
package com.briverix.theglorioussons

import android.app.Application
import com.briverix.theglorioussons.data.local.BBRealmConfiguration
import com.briverix.theglorioussons.di.ViewModelModuleDefinitions
import com.briverix.theglorioussons.di.appModule
import com.revenuecat.purchases.Purchases
import io.realm.Realm
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * The app's start: the local store, purchases and the dependency graph with every screen's view
 * model.
 */
class TheGloriousSonsApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        // Must follow Realm.init, which has to run before any other Realm call.
        Realm.setDefaultConfiguration(BBRealmConfiguration.getConfiguration())
        Purchases.configure(this, getString(R.string.revenuecat_api_key))
        startKoin {
            androidContext(this@TheGloriousSonsApp)
            // ViewModelModuleDefinitions gets the anonymous module as its receiver, so the
            // definitions it makes land in that module.
            modules(listOf(appModule, module { ViewModelModuleDefinitions(this) }))
        }
    }
}
