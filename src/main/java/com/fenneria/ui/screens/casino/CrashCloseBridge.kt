package com.fenneria.ui.screens.casino

import android.webkit.JavascriptInterface

// Закрывает игру, когда сообщение из WebView содержит "close".
internal class CrashCloseBridge(private val onClose: () -> Unit) {
    /**
     * A plain substring check: the quoted word close anywhere in the message closes the game.
     */
    @JavascriptInterface
    fun postMessage(json: String) { if (json.contains("\"close\"")) onClose() }
}
