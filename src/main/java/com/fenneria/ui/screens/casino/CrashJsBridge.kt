package com.fenneria.ui.screens.casino

import android.webkit.JavascriptInterface

// WebView-bridge: вызов onCredit из JS; сумма и валюта не используются.
internal class CrashJsBridge(private val onCredit: () -> Unit) {
    /**
     * Calling onCredit() with no arguments invokes the constructor lambda, not this method.
     */
    @JavascriptInterface
    fun onCredit(credit: Double, currency: String) { onCredit() }
}
