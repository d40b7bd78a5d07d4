package com.fenneria.ui.screens.casino

import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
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
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Host for the "Crash" mini-game. The WebView loads the crash game page
 * from the API base; credit, currency, rate, API base and token are passed
 * as URL params so the page can render its own credit display.
 *
 * The screen forces landscape and hides the system bars while it's
 * visible so the game canvas has the maximum room; on dispose the
 * orientation is set back to portrait and the bars are shown again.
 */
@Composable
fun CrashScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Resolve the host activity defensively; it may be null.
    val activity = activityHostOrNull(ctx)
    val user by vm.user.collectAsState()
    val token by vm.api.tokenStore.tokenFlow.collectAsState(initial = null)
    val scope = rememberCoroutineScope()

    val balance = AppSettings.playFunds(user)

    // Force landscape + immersive fullscreen for the lifetime of this
    // composition.
    SideEffect {
        activity?.let { act ->
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            act.window?.let { win ->
                WindowCompat.setDecorFitsSystemWindows(win, false)
                WindowInsetsControllerCompat(win, win.decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        }
    }
    DisposableEffect(Unit) {
        // Always restores portrait, not whatever orientation was set before this screen.
        onDispose {
            activity?.let { act ->
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                act.window?.let { win ->
                    WindowCompat.setDecorFitsSystemWindows(win, true)
                    WindowInsetsControllerCompat(win, win.decorView)
                        .show(WindowInsetsCompat.Type.systemBars())
                }
            }
        }
    }
    BackHandler(onBack = onBack)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Wait for the token before loading the game page.
        if (token.isNullOrBlank()) return@Box

        // The factory runs once, so credit, currency, rate and token are read only when the page
        // is first loaded; later changes do not reload it.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                WebView(c).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // Lets game audio start without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        allowFileAccess = false
                        allowContentAccess = false
                        useWideViewPort = true
                        loadWithOverviewMode = true
                    }
                    setBackgroundColor(android.graphics.Color.BLACK)
                    isHorizontalScrollBarEnabled = false
                    isVerticalScrollBarEnabled = false
                    overScrollMode = WebView.OVER_SCROLL_NEVER
                    webChromeClient = WebChromeClient()
                    // Trimming the slash keeps the origin comparable and avoids "//admin" in the
                    // page path.
                    val pageOrigin = Uri.parse(vm.api.apiBase.trimEnd('/'))
                    webViewClient = object : WebViewClient() {
                        // Returning true cancels navigation, so links leaving the API origin are
                        // dropped rather than loaded or opened elsewhere.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean = !sameOrigin(request.url, pageOrigin)
                    }
                    addJavascriptInterface(
                        CrashJsBridge(
                            onCredit = { scope.launch { vm.refreshMe() } },
                        ),
                        "CrashHost",
                    )
                    addJavascriptInterface(
                        CrashCloseBridge(onClose = { scope.launch { onBack() } }),
                        "AndroidCrash",
                    )
                    // Falls back to USDT, at a rate of 1.0, when no rate is known for the currency.
                    val currency = AppSettings.ratedCurrency
                    val rate = AppSettings.rateFor(currency) ?: 1.0
                    val convertedBalance = convertFromUsdt(balance, currency, rate)
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so the page can parse it; for example 1234.5 becomes "1234.50".
                    val creditStr = String.format(Locale.US, "%.2f", convertedBalance)
                    // Six decimals keep small rates intact; for example 0.92 becomes "0.920000".
                    val rateStr = String.format(Locale.US, "%.6f", rate)
                    val apiBase = vm.api.apiBase.trimEnd('/')
                    val tokenStr = token.orEmpty()
                    val url = "$apiBase/admin/games/crash/index.html" +
                        "?credit=$creditStr" +
                        "&currency=${URLEncoder.encode(currency, "UTF-8")}" +
                        "&rate=$rateStr" +
                        "&api=${URLEncoder.encode(apiBase, "UTF-8")}" +
                        "&token=${URLEncoder.encode(tokenStr, "UTF-8")}"
                    loadUrl(url)
                }
            },
            update = { /* nothing — bridges are registered once */ },
            // Leaving the screen destroys the page with its scripts, audio and bridges.
            onRelease = { it.destroy() },
        )
    }
}

private fun sameOrigin(target: Uri?, origin: Uri): Boolean {
    if (target == null) return false
    return target.scheme.equals(origin.scheme, ignoreCase = true) &&
        target.host.equals(origin.host, ignoreCase = true) &&
        target.port == origin.port
}
