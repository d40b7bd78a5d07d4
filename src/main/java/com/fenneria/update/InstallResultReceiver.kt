package com.fenneria.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenneria.FenneRia

/** Receives the PackageInstaller session result and hands it to [AppUpdate]. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        FenneRia.instance.appUpdate.handleInstallResult(context, intent)
    }
}
