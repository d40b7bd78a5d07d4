/*
 * Runs a slot game page from the server inside a full-screen WebView and holds the device in
 * landscape while it is open. The user and the auth token are read from the view model as state.
 * The page is built only once the token is non-blank, and its URL carries the balance, the
 * currency, the rate, the API base and the token. A JavaScript interface lets the page ask the app
 * to refresh the user. Leaving the screen puts the device back in portrait with its system bars
 * shown.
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
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.util.Locale

@Composable
fun TrueSlotScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx.activityHostOrNull()
    val user by vm.user.collectAsState()
    // The initial null means the first frames show only the black box and the exit button, until
    // the token flow emits.
    val token by vm.api.tokenStore.tokenFlow.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // This is recomputed on each recomposition, but it reaches the page only through the URL,
    // which is built once.
    val balanceCedy = AppSettings.playFunds(user)

    // SideEffect runs after every successful recomposition, so landscape and the hidden bars are
    // applied again if the activity resets them.
    SideEffect {
        activity?.let {
            it.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // If there is no window, the orientation is still changed and only the bar handling is
            // skipped.
            val w = it.window ?: return@let
            // Lets the content draw under the area the bars used, so the game fills the whole
            // screen.
            WindowCompat.setDecorFitsSystemWindows(w, false)
            val c = WindowInsetsControllerCompat(w, w.decorView)
            c.hide(WindowInsetsCompat.Type.systemBars())
            // A swipe shows the bars briefly, and they hide again on their own.
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
    // The Unit key ties this to the screen's lifetime, so the portrait and bar reset runs once,
    // when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            activity?.let {
                it.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                val w = it.window ?: return@let
                WindowCompat.setDecorFitsSystemWindows(w, true)
                WindowInsetsControllerCompat(w, w.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // The back gesture leaves the same way as the exit button.
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (!token.isNullOrBlank()) {
            // The factory runs once, and update is empty, so later balance or rate changes do not
            // reload the page; the page must track them itself.
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Lets game audio start without a tap.
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        // Together with overview mode, this zooms the page to fit the screen
                        // width.
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        setBackgroundColor(android.graphics.Color.BLACK)
                        isHorizontalScrollBarEnabled = false
                        isVerticalScrollBarEnabled = false
                        overScrollMode = WebView.OVER_SCROLL_NEVER
                        webChromeClient = WebChromeClient()
                        webViewClient = WebViewClient()
                        // Bridge the slot page uses to call back into the app.
                        addJavascriptInterface(
                            TrueSlotJsBridge(
                                scope = scope,
                                onCredit = {
                                    // Reload the user from the server so the new balance shows.
                                    scope.launch { vm.refreshMe() }
                                },
                            ),
                            "TrueSlotHost",
                        )
                        // Without a rate for the chosen currency the page shows and bets in USDT.
                        val cur = AppSettings.ratedCurrency
                        val rate = AppSettings.rateFor(cur) ?: 1.0
                        // Balance shown to the slot in the selected currency.
                        val displayCredit = convertFromUsdt(balanceCedy, cur, rate)
                        // Locale.US keeps a dot separator in every locale: 12.5 becomes "12.50",
                        // where a German locale would give "12,50".
                        val credit = String.format(Locale.US, "%.2f", displayCredit)
                        val rateStr = String.format(Locale.US, "%.6f", rate)
                        val apiBase = vm.api.apiBase.trimEnd('/')
                        val queryToken = token ?: ""
                        // The credit and the rate contain only digits and a dot, so they are not
                        // encoded; the other three values are URL-encoded.
                        loadUrl(
                            "$apiBase/admin/games/truegame/index.html" +
                                "?credit=$credit" +
                                "&currency=${URLEncoder.encode(cur, "UTF-8")}" +
                                "&rate=$rateStr" +
                                "&api=${URLEncoder.encode(apiBase, "UTF-8")}" +
                                "&token=${URLEncoder.encode(queryToken, "UTF-8")}",
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { },
                // Leaving the screen destroys the page with its scripts, audio and bridges.
                onRelease = { it.destroy() },
            )
        }
        // It is placed after the WebView, so it is drawn above the page.
        ExitButton(onBack = onBack, modifier = Modifier.align(Alignment.TopStart))
    }
}
