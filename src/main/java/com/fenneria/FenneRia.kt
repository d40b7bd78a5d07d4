/*
 * Application subclass that builds the app-wide objects once in onCreate and exposes them, and
 * itself through instance, to the rest of the app. Reading any lateinit property before onCreate
 * has run throws.
 */
package com.fenneria

import android.app.Application
import com.fenneria.data.Api
import com.fenneria.data.LockStore
import com.fenneria.data.ServerConfig
import com.fenneria.data.TokenStore
import com.fenneria.ui.AppSettings
import com.fenneria.update.AppUpdate

/** The application: holds the app-wide stores, the API client and the updater. */
class FenneRia : Application() {
    lateinit var tokenStore: TokenStore
        private set
    lateinit var lockStore: LockStore
        private set
    lateinit var api: Api
        private set
    lateinit var appUpdate: AppUpdate
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first so instance is already available while the constructors below run.
        instance = this
        ServerConfig.init(this)
        AppSettings.init(this)
        tokenStore = TokenStore(this)
        lockStore = LockStore(this)
        // Order matters: Api takes the TokenStore built above, and AppUpdate takes that Api.
        api = Api(tokenStore)
        appUpdate = AppUpdate(this, api)
    }

    companion object {
        lateinit var instance: FenneRia
            private set
    }
}
