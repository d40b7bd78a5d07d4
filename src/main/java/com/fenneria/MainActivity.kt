/*
 * Single activity that hosts the whole Compose UI and ties the app lock to the activity lifecycle.
 * The content watches AppViewModel's isLocked and auth flows and shows either the lock screen or
 * the app root. Each resume is passed to the app updater, and each stop that is not a
 * configuration change asks the view model to lock.
 */
package com.fenneria

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.fenneria.ui.AppRoot
import com.fenneria.ui.screens.lock.LockScreen
import com.fenneria.ui.theme.Brand

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The top-up notification needs this permission from Android 13 on; the app works either way.
        if (Build.VERSION.SDK_INT >= 33 && savedInstanceState == null) {
            // savedInstanceState is null only on first creation, so rotation or restore does not
            // ask again; registering here in onCreate meets the rule that launchers are registered
            // before the activity starts.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Brand.blue, background = Brand.bg, surface = Brand.surface)) {
                Surface(color = Brand.bg, contentColor = Brand.text) {
                    val locked by vm.isLocked.collectAsState()
                    val auth by vm.auth.collectAsState()
                    // While locked, the lock screen replaces the whole app UI rather than covering
                    // it.
                    if (locked) LockScreen(vm) else AppRoot(auth, vm)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first start.
        FenneRia.instance.appUpdate.onActivityResume(this)
    }

    /** The app going to the background locks it (when a passcode is set). */
    override fun onStop() {
        super.onStop()
        // isChangingConfigurations is true when the stop comes from recreation such as rotation,
        // so that case does not lock.
        if (!isChangingConfigurations) vm.lockIfEnabled()
    }
}
