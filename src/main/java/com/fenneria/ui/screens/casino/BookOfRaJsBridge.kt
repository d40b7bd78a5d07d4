package com.fenneria.ui.screens.casino

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// WebView-bridge: любое сообщение от игры вызывает onCredit в переданном scope.
internal class BookOfRaJsBridge(
    private val scope: CoroutineScope,
    private val onCredit: () -> Unit
) {
    /**
     * Any message triggers onCredit, whatever its json, and it runs inside scope.
     */
    @JavascriptInterface
    fun postMessage(json: String) { scope.launch { onCredit() } }
}
