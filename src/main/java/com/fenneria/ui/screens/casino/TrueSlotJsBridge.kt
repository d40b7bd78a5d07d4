/*
 * Exposes onCredit to page JavaScript, and each call runs the credit callback in the given
 * coroutine scope while ignoring both arguments.
 */
package com.fenneria.ui.screens.casino

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TrueSlotJsBridge(
  private val scope: CoroutineScope,
  private val onCredit: () -> Unit,
) {
  @JavascriptInterface
  fun onCredit(credit: Double, currency: String) {
    scope.launch { onCredit.invoke() }
  }
}
