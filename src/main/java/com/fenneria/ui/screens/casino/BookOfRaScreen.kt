/*
 * Shows a full-screen landscape game page, loaded from app assets into a WebView, with an exit
 * button over it. The activity is held in sensor landscape with hidden system bars while the
 * screen is shown, and returned to portrait with visible bars when it leaves. The page receives
 * the user's play funds converted to the rated currency, the rate, the API base and the auth token
 * as URL query parameters. It reaches back through a JavaScript bridge whose callback refreshes
 * the user via the view model.
 */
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
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.util.Locale

/**
 * Sensor landscape lets the device turn between both landscape directions instead of locking to
 * one.
 */
private const val BOOK_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

@Composable
fun BookOfRaScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = context.activityHostOrNull()
    val user by vm.user.collectAsState()
    val token by vm.api.tokenStore.tokenFlow.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // Read on every recomposition, but the WebView factory runs only once, so the page keeps the
    // balance it was first loaded with.
    val balanceValue = AppSettings.playFunds(user)

    // SideEffect runs after every successful recomposition, so orientation and hidden bars are
    // applied again each time; with no activity host it does nothing.
    SideEffect {
        val host = activity ?: return@SideEffect
        host.requestedOrientation = BOOK_LANDSCAPE
        host.window?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Swiping from an edge shows the bars briefly, and they hide again on their own.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
    // Keyed on Unit, so it is set up once and its onDispose runs only when the screen leaves
    // composition, using the activity captured at that first run.
    DisposableEffect(Unit) {
        val host = activity
        onDispose {
            if (host != null) {
                host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                host.window?.let { window ->
                    WindowCompat.setDecorFitsSystemWindows(window, true)
                    WindowInsetsControllerCompat(window, window.decorView)
                        .show(WindowInsetsCompat.Type.systemBars())
                }
            }
        }
    }

    BackHandler(enabled = false, onBack = onBack)

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The token is collected with an initial null, so the first frames show only the black box
        // and exit button until a non-blank token arrives.
        if (!token.isNullOrBlank()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        setBackgroundColor(android.graphics.Color.BLACK)
                        isHorizontalScrollBarEnabled = false
                        isVerticalScrollBarEnabled = false
                        overScrollMode = WebView.OVER_SCROLL_NEVER
                        webChromeClient = WebChromeClient()
                        webViewClient = WebViewClient()
                        // The callback launches refreshMe in the composable's scope, so the user
                        // is fetched again.
                        addJavascriptInterface(
                            BookOfRaJsBridge(scope) { scope.launch { vm.refreshMe() } },
                            "AndroidBookOfRa",
                        )
                        // With no known rate the page gets USDT, at 1.0, so the credit is passed
                        // to convertFromUsdt unscaled.
                        val currencyCode = AppSettings.ratedCurrency
                        val rate = AppSettings.rateFor(currencyCode) ?: 1.0
                        val creditLocal = convertFromUsdt(balanceValue, currencyCode, rate)
                        // Locale.US keeps a dot as the decimal separator on any device locale,
                        // e.g. 12.5 becomes "12.50" and a rate of 1.0 becomes "1.000000".
                        val creditStr = String.format(Locale.US, "%.2f", creditLocal)
                        val rateStr = String.format(Locale.US, "%.6f", rate)
                        val apiBase = vm.api.apiBase
                        // Currency, API base and token are URL-encoded; credit and rate are plain
                        // numbers and need no encoding.
                        loadUrl(
                            "file:///android_asset/bookofra/index.html?credit=$creditStr" +
                                "&currency=${URLEncoder.encode(currencyCode, "UTF-8")}" +
                                "&rate=$rateStr" +
                                "&api=${URLEncoder.encode(apiBase, "UTF-8")}" +
                                "&token=${URLEncoder.encode(token ?: "", "UTF-8")}",
                        )
                    }
                },
                update = { },
                // Leaving the screen destroys the page with its scripts, audio and bridges.
                onRelease = { it.destroy() },
            )
        }
        // Declared after the WebView in the same Box, so it is drawn on top of the page at the
        // top-left corner.
        ExitButton(onBack, Modifier.align(Alignment.TopStart))
    }
}
