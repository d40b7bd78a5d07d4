/*
 * Opens each WebView game from the casino hub and checks the URL the app loads: the page path, the
 * user's credit and rate in złoty, the stub's api address and the session token. Each test then
 * plays one round directly in the stand's db, calls the page's JavaScript bridge as the page would
 * after a round, and waits until the view model's chip balance equals the db's. Roulette and Crash
 * also send a close message and must land back in the hub.
 */
package com.fenneria

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.fenneria.ui.Loc
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test runs on the same fixed 411×891 dp screen.
 */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class WebGamesTest : AppTest({ signIn("demo") }) {
    // Read fresh inside a transaction at each use, so the balance compared later is the current
    // one.
    private val demo get() = db.tx { db.user("demo") }

    // Depth-first search from the window's decor view, returning the first WebView found, or null
    // while none is attached.
    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Opens [tile] from the hub and checks the page gets the user's credit, currency, rate, api and token. */
    private fun open(tile: String, page: String): WebView {
        rule.tap(Loc.t("tab.casino"))
        await { vm.user.value != null }
        rule.tap(tile)
        // Polls until a WebView exists and has loaded a URL, letting Compose settle on each poll.
        await { rule.waitForIdle(); webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(webView()!!).lastLoadedUrl
        // Falls back to 1.0 when no PLN rate is known, which would make credit 50.00.
        val rate = com.fenneria.ui.AppSettings.rateFor("PLN") ?: 1.0
        val token = runBlocking { FenneRia.instance.tokenStore.get() }!!
        assertTrue(url, url.startsWith(page))
        // Test mode plays with chips: 50 of them, shown in złoty.
        assertTrue(url, url.contains("credit=" + String.format(Locale.US, "%.2f", 50.0 / rate) + "&currency=PLN&rate=" + String.format(Locale.US, "%.6f", rate)))
        // The api value must be the URL-encoded stub address, and the token must be the last query
        // parameter.
        assertTrue(url, url.contains("&api=" + URLEncoder.encode(stand.stub.url, "UTF-8")) && url.endsWith("&token=$token"))
        return webView()!!
    }

    /** Plays a round on the stand-in as the page would, then calls the page's bridge. */
    private fun roundThen(game: String, bridge: (Any) -> Unit, name: String, web: WebView) {
        // The round goes through CasinoStore.round with a bet of 1.0 and no body, so roulette bets
        // on red and crash targets 2.0.
        db.tx { db.casino.round(demo, game, 1.0) }
        // Fetches the object the app registered on the WebView under that name and hands it to the
        // bridge call.
        bridge(shadowOf(web).getJavascriptInterface(name))
        await { vm.user.value?.chip_balance == demo.chipBalance }
    }

    // Calls postMessage(String) by reflection, so it works on any bridge object that has that
    // method.
    private fun post(json: String): (Any) -> Unit = { it.javaClass.getMethod("postMessage", String::class.java).invoke(it, json) }
    // Calls onCredit(Double, String) by reflection with 1.0 PLN, the host call used by Crash,
    // Olympus and TrueSlot.
    private val credit: (Any) -> Unit = { it.javaClass.getMethod("onCredit", Double::class.java, String::class.java).invoke(it, 1.0, "PLN") }

    private fun backInTheHub() = rule.shows(Loc.t("casino.your_balance"))

    @Test fun bookOfRa() {
        val web = open("Book of Ra", "file:///android_asset/bookofra/index.html?")
        roundThen("books", post("""{"type":"round"}"""), "AndroidBookOfRa", web)
    }

    @Test fun rouletteRoundAndClose() {
        val web = open("Рулетка", "file:///android_asset/roulette/index.html?")
        roundThen("roulette", post("""{"type":"round"}"""), "AndroidRoulette", web)
        post("""{"type":"close"}""")(shadowOf(web).getJavascriptInterface("AndroidRoulette"))
        backInTheHub()
    }

    @Test fun crashRoundAndClose() {
        // Crash, Olympus and TrueSlot load pages from the stub under /admin/games, while Book of
        // Ra and Roulette load from the app's assets.
        val web = open("Crash", stand.stub.url + "/admin/games/crash/index.html?")
        // Crash takes the credit call on CrashHost, while its close message goes to the separate
        // AndroidCrash interface.
        roundThen("crash", credit, "CrashHost", web)
        post("""{"type":"close"}""")(shadowOf(web).getJavascriptInterface("AndroidCrash"))
        backInTheHub()
    }

    @Test fun olympus() {
        val web = open("Olympus Fortune", stand.stub.url + "/admin/games/olympus/index.html?")
        roundThen("olympus", credit, "OlympusHost", web)
    }

    @Test fun trueSlot() {
        val web = open("TRUE SLOT", stand.stub.url + "/admin/games/truegame/index.html?")
        // The TRUE SLOT tile loads the truegame page, but its round is recorded under the game
        // name trueslot.
        roundThen("trueslot", credit, "TrueSlotHost", web)
    }
}
