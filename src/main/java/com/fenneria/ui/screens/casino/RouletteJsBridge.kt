/*
 * Routes page JavaScript messages: text containing the quoted word close calls onClose, and
 * anything else calls onCredit.
 */
package com.fenneria.ui.screens.casino

import android.webkit.JavascriptInterface

internal class RouletteJsBridge(
  private val onCredit: () -> Unit,
  private val onClose: () -> Unit,
) {
  @JavascriptInterface
  fun postMessage(json: String) {
    if (json.contains("\"close\"")) onClose() else onCredit()
  }
}
