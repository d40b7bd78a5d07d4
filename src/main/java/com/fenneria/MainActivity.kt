package com.fenneria

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenneria.ui.AppRoot
import com.fenneria.ui.screens.lock.LockScreen
import com.fenneria.ui.theme.Brand

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    /** The whole app going to the background locks it (when a passcode is set). */
    private val toBackground = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) = vm.lockIfEnabled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProcessLifecycleOwner.get().lifecycle.addObserver(toBackground)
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

    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(toBackground)
        super.onDestroy()
    }
}
