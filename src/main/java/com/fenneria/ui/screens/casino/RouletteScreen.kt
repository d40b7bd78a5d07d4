package com.fenneria.ui.screens.casino

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.fenneria.AppViewModel
import com.fenneria.activityHostOrNull
import com.fenneria.ui.AppSettings
import com.fenneria.ui.components.convertFromUsdt
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Full-screen WebView that loads the roulette HTML from assets.
 *
 * - Locks to sensor-landscape while the screen is open
 * - Hides system status bar + gesture/nav bar
 * - Passes credit amount (+ currency config) into the HTML via query params
 * - The JS bridge lets the page refresh the user and leave the screen via onBack
 */
@Composable
fun RouletteScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val activity = activityHostOrNull(ctx)
    val user by vm.user.collectAsState()
    // Read token directly from the token store
    val token by vm.api.tokenStore.tokenFlow.collectAsState(initial = null)
    val scope = rememberCoroutineScope()

    // Until the user is loaded, the page is handed a balance of 0.
    val balance = AppSettings.playFunds(user)

    // ── Landscape lock + full-immersive ──────────────────────────────────────
    SideEffect {
        activity?.apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            window?.let { w ->
                WindowCompat.setDecorFitsSystemWindows(w, false)
                WindowInsetsControllerCompat(w, w.decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        }
    }
    // Keyed on Unit, so this runs once per entry; on leaving, it always restores portrait and
    // visible bars, not whatever was set before.
    DisposableEffect(Unit) {
        onDispose {
            activity?.apply {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                window?.let { w ->
                    WindowCompat.setDecorFitsSystemWindows(w, true)
                    WindowInsetsControllerCompat(w, w.decorView)
                        .show(WindowInsetsCompat.Type.systemBars())
                }
            }
        }
    }

    // Registered disabled, so system back is not intercepted here
    BackHandler(enabled = false, onBack = onBack)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only show the WebView once we have a non-blank token — avoids loading
        // with empty params
        if (!token.isNullOrBlank()) {
        // The factory runs once per WebView and update is empty, so the URL is built from the
        // balance, currency, rate and token at creation. Later changes never reach the page. A
        // token going blank removes the WebView, and a new one reloads from scratch.
        AndroidView(
            factory = { c ->
                WebView(c).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    settings.javaScriptEnabled                 = true
                    settings.domStorageEnabled                 = true
                    settings.mediaPlaybackRequiresUserGesture  = false
                    settings.allowFileAccess                   = true
                    settings.allowContentAccess                = true
                    settings.useWideViewPort                   = true
                    settings.loadWithOverviewMode              = true
                    setBackgroundColor(android.graphics.Color.BLACK)
                    isHorizontalScrollBarEnabled = false
                    isVerticalScrollBarEnabled   = false
                    overScrollMode = android.view.View.OVER_SCROLL_NEVER

                    // With a WebViewClient set, links the page follows load inside this WebView
                    // instead of leaving for a browser.
                    webChromeClient = WebChromeClient()
                    webViewClient   = WebViewClient()

                    // JS bridge exposed to the page as window.AndroidRoulette:
                    // refreshes the user, or leaves the screen via onBack.
                    addJavascriptInterface(
                        RouletteJsBridge(
                            onCredit = { scope.launch { vm.refreshMe() } },
                            onClose = { scope.launch { onBack() } },
                        ),
                        "AndroidRoulette",
                    )

                    // Display currency + matching USDT rate from AppSettings;
                    // the user's balance is handed to the page in that currency.
                    // With no rate for the chosen currency the page gets USDT, at "1.000000".
                    val currency = AppSettings.ratedCurrency
                    val rate     = AppSettings.rateFor(currency) ?: 1.0
                    val displayBalance = convertFromUsdt(balance, currency, rate)
                    // Locale.US keeps "." as the decimal separator so the page can parse the
                    // values. For example, 248.5 becomes "248.50" and a rate of 0.9 becomes
                    // "0.900000". Neither needs URL encoding.
                    val creditStr = String.format(Locale.US, "%.2f", displayBalance)
                    val rateStr   = String.format(Locale.US, "%.6f", rate)

                    // API base URL and auth token are handed to the page.
                    val apiBase = vm.api.apiBase
                    // Only reached when the token is non-blank, so the empty fallback is not used
                    // at creation.
                    val tok     = token ?: ""
                    loadUrl(
                        "file:///android_asset/roulette/index.html" +
                        "?credit=$creditStr" +
                        "&currency=${java.net.URLEncoder.encode(currency, "UTF-8")}" +
                        "&rate=$rateStr" +
                        "&api=${java.net.URLEncoder.encode(apiBase, "UTF-8")}" +
                        "&token=${java.net.URLEncoder.encode(tok, "UTF-8")}"
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update   = {},
            // Leaving the screen destroys the page with its scripts, audio and bridges.
            onRelease = { it.destroy() },
        )
        }
    }
}
