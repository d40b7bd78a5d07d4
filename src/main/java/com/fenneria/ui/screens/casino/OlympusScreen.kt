/*
 * Hosts a web game page in a full-screen WebView, forcing sensor landscape with hidden system bars
 * while shown and switching back to portrait with visible bars when the composable leaves
 * composition. The page is created only once the stored token is non-blank. Its URL carries the
 * credit converted into the rated currency, the rate, the API base and the token as query
 * parameters. A JavaScript bridge registered as OlympusHost lets the page ask the view model to
 * refresh the user.
 */
package com.fenneria.ui.screens.casino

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
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun OlympusScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = context.activityHostOrNull()
    // Changes to the user recompose this screen and recompute credit, but an already created
    // WebView keeps the URL it was built with, because update is empty.
    val user by vm.user.collectAsState()
    // Starts as null, so until the token flow emits only the black background and exit button are
    // drawn.
    val token by vm.api.tokenStore.tokenFlow.collectAsState(initial = null)
    // This scope belongs to this composable, so coroutines launched from the bridge callback are
    // cancelled when the screen leaves composition.
    val netScope = rememberCoroutineScope()
    val credit = AppSettings.playFunds(user)

    // Landscape, immersive full screen while the game is shown
    SideEffect {
        // SideEffect runs after every successful recomposition, so these settings are reapplied
        // each time; a missing host activity or window skips them silently.
        val act = activity ?: return@SideEffect
        act.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val window = act.window ?: return@SideEffect
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    DisposableEffect(Unit) {
        onDispose {
            val act = activity ?: return@onDispose
            // Portrait is set explicitly; the orientation that was in force before this screen
            // opened is not saved.
            act.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val window = act.window ?: return@onDispose
            WindowCompat.setDecorFitsSystemWindows(window, true)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // System back calls the same onBack as the exit button.
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // A null or blank token shows no page at all.
        if (!token.isNullOrBlank()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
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
                        overScrollMode = android.view.View.OVER_SCROLL_NEVER
                        webChromeClient = WebChromeClient()
                        webViewClient = WebViewClient()
                        addJavascriptInterface(
                            OlympusJsBridge(netScope) {
                                netScope.launch { vm.refreshMe() }
                            },
                            "OlympusHost"
                        )

                        // Without a rate for the chosen currency the page shows and bets in USDT.
                        val cur = AppSettings.ratedCurrency
                        // A missing rate falls back to 1.0, which is then sent as rate=1.000000.
                        val rate = AppSettings.rateFor(cur) ?: 1.0
                        val displayCredit = convertFromUsdt(credit, cur, rate)
                        // Locale.US keeps a dot as the decimal separator on any device, so 3.5
                        // becomes "3.50" and never "3,50".
                        val creditStr = String.format(Locale.US, "%.2f", displayCredit)
                        val rateStr = String.format(Locale.US, "%.6f", rate)
                        // Trailing slashes are trimmed so that a base ending in "/" does not
                        // produce "//admin" when the path is appended.
                        val apiBase = vm.api.apiBase.trimEnd('/')
                        // token was already checked non-blank, but the delegated value is read
                        // again here, so the fallback only satisfies the nullable type.
                        val tok = token ?: ""
                        // Only currency, api and token are URL-encoded; credit and rate hold just
                        // digits and a dot.
                        val url = "$apiBase/admin/games/olympus/index.html?" +
                            "credit=$creditStr" +
                            "&currency=${URLEncoder.encode(cur, "UTF-8")}" +
                            "&rate=$rateStr" +
                            "&api=${URLEncoder.encode(apiBase, "UTF-8")}" +
                            "&token=${URLEncoder.encode(tok, "UTF-8")}"
                        loadUrl(url)
                    }
                },
                update = {},
                // Leaving the screen destroys the page with its scripts, audio and bridges.
                onRelease = { it.destroy() },
            )
        }
        // Declared after the WebView, so it is drawn on top of it at the top-start corner.
        ExitButton(onBack, Modifier.align(Alignment.TopStart))
    }
}
