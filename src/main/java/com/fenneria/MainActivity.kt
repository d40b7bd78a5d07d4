package com.fenneria

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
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
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Brand.blue, background = Brand.bg, surface = Brand.surface)) {
                val locked by vm.isLocked.collectAsState()
                val auth by vm.auth.collectAsState()
                if (locked) LockScreen(vm) else AppRoot(auth, vm)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        FenneRia.instance.appUpdate.onActivityResume(this)
    }

    /** The app going to the background locks it (when a passcode is set). */
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) vm.lockIfEnabled()
    }
}
