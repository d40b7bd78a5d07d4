/*
 * Runs MainActivity under Robolectric with a Compose test rule and checks whole user flows against
 * the stand's stub and its db: registration and login, going offline and retrying, broadcasts, the
 * calculator passcode lock and duress code, language and currency switches, post comments, the
 * worker screen and in-app updates. Each test class passes AppTest a setup lambda that goes to
 * StandRule, and the rule chain starts StandRule ahead of the compose rule that launches the
 * activity. Tests find controls by text, mostly through Loc keys so either language matches, and
 * check results in the view model or in the db, which they read inside db.tx.
 */
package com.fenneria

import android.Manifest
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.fenneria.data.ServerConfig
import com.fenneria.ui.Loc
import com.fenneria.ui.theme.Brand
import com.fenneria.update.AppUpdate
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1–4, 9, 10, 14 and 23: from MainActivity against the stand-in. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
abstract class AppTest(setup: StandRule.() -> Unit = {}) {
    // Built from the subclass's setup lambda; tests reach the server side through stand.db and
    // stand.stub.url.
    val stand = StandRule(setup)
    // Effects and rememberCoroutineScope run on the main thread, as they do on a device.
    val rule = createAndroidComposeRule(MainActivity::class.java, kotlinx.coroutines.Dispatchers.Main)
    // StandRule is the outer rule, so its start runs before the compose rule launches the activity
    // and its finish runs after the activity is torn down. Without the chain, JUnit gives no order
    // between two separate rules.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stand).around(rule)
    val db get() = stand.db
    // Looked up on the current activity at each read, so it gives the AppViewModel that the
    // screens share for that owner rather than a copy held from an earlier activity.
    val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** The whole app to the background and back. */
    fun background() {
        // Moving to CREATED pauses and stops the activity, as the app would be if sent to the
        // background.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Resuming before the lock has engaged would race it, so this waits until the view model
        // is locked, or until there is no passcode to lock with.
        await { vm.isLocked.value || !vm.hasPasscode }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }
}

@RunWith(RobolectricTestRunner::class)
class GuestTest : AppTest() {
    @Test fun registerOpensTheNewsTabWithTheBottomBar() {
        rule.tap(Loc.t("auth.to_register"))
        rule.type(Loc.t("auth.username"), "alice")
        rule.type(Loc.t("auth.password"), "secret99")
        rule.type(Loc.t("auth.invite_code"), "WELCOME")
        rule.tap(Loc.t("auth.register_btn"))
        rule.shows(Loc.t("news.subtitle"))
        // All four tab labels must be on screen, which proves the bottom bar came up with the news
        // tab.
        listOf("tab.home", "tab.casino", "tab.chat", "tab.profile").forEach { rule.shows(Loc.t(it)) }
        // The view model's signed-in user is the account that was just registered, not the seeded
        // demo one.
        assertEquals("alice", vm.user.value?.username)
    }

    @Test fun theStartAsksForTheNotificationPermission() {
        rule.shows(Loc.t("auth.login_btn"))
        // Checked once the login screen is up with nobody signed in: the last request must hold
        // exactly one permission, POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun wrongPasswordShowsTheServersError() {
        rule.type(Loc.t("auth.username"), "demo")
        rule.type(Loc.t("auth.password"), "wrong-one")
        rule.tap(Loc.t("auth.login_btn"))
        // A literal string, not a Loc key: the test passes only if the app shows the server's own
        // error message unchanged.
        rule.shows("Неверный логин или пароль")
    }
}

@RunWith(RobolectricTestRunner::class)
class OfflineTest : AppTest({
    signIn("demo")
    /**
     * ServerSocket(0) takes a free local port and use closes it again at once, so the base URL
     * points at a port with nothing listening and every request fails to connect.
     */
    ServerConfig.setBase("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
}) {
    @Test fun unreachableServerShowsOfflineThenRetryEntersOnceItIsUp() {
        rule.shows("Нет связи с сервером")
        // The stub becomes reachable again before Retry is tapped, so that retry is the one that
        // gets through.
        ServerConfig.setBase(stand.stub.url)
        rule.tap("Повторить")
        rule.shows(Loc.t("news.subtitle"))
    }
}

@RunWith(RobolectricTestRunner::class)
class SignedInTest : AppTest({
    signIn("demo")
    /**
     * Published during setup, so the broadcast is already unread when the activity starts.
     */
    db.tx { db.news.publishBroadcast("Big news", "Read all about it") }
}) {
    // The unread broadcast covers the app on entry, so every later test first closes it and waits
    // for the news tab.
    private fun enter() { rule.shows("Big news"); rule.tap("Закрыть"); rule.shows(Loc.t("news.subtitle")) }

    @Test fun unreadBroadcastShowsAndDismissedIsReadOnTheServer() {
        rule.shows("Big news")
        rule.tap("Закрыть")
        rule.gone("Big news")
        val demo = db.tx { db.user("demo") }
        // The read mark reaches the server asynchronously, hence the wait on the server-side
        // unread list rather than a single check.
        await { db.tx { db.news.unreadBroadcasts(demo).isEmpty() } }
    }

    @Test fun passcodeLocksInTheBackgroundAndTheCalculatorCodeUnlocks() {
        enter()
        vm.setPasscode("2468")
        background()
        // The lock screen is a working calculator; its AC key shows the lock is up.
        rule.shows("AC")
        // A second operator in a row replaces the first: 9 + 4.
        "9×+4=".forEach { rule.tap(it.toString()) }
        // 13 rather than 36 (9 × 4) shows that the plus replaced the times.
        rule.shows("13")
        "2468=".forEach { rule.tap(it.toString()) }
        rule.shows(Loc.t("news.subtitle"))
        assertFalse(vm.isLocked.value)
    }

    @Test fun duressCodeWipesTheSessionAndTheLock() {
        enter()
        vm.setPasscode("2468")
        vm.setDuress("1357")
        background()
        "1357=".forEach { rule.tap(it.toString()) }
        // Clearing the session happens asynchronously; the token store get is a suspend call, so
        // it runs inside runBlocking on each poll.
        await { runBlocking { FenneRia.instance.tokenStore.get() } == null }
        // The duress code removes the passcode lock as well as the session.
        assertFalse(vm.hasPasscode)
    }

    @Test fun switchingLanguageChangesTheTabLabels() {
        enter()
        rule.shows("Home")
        rule.tap("EN")
        rule.tap("RU")
        rule.shows("Главная")
        // After RU is picked, the Russian label replaces the English one; gone checks the old text
        // has disappeared.
        rule.gone("Home")
    }

    @Test fun theCurrencyToggleConvertsPricesWithTheRates() {
        enter()
        rule.tap(Loc.t("tab.home"))
        // 12 USDT at 0.25 USDT per złoty: the main price and the other currency swap places.
        rule.shows("≈ 12,00 USDT")
        // The toggle's chip is the clickable node whose text is exactly "USDT".
        rule.onNode(hasText("USDT") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // 12 USDT divided by 0.25 USDT per złoty gives 48 zł, printed with a comma as decimal
        // separator; after the toggle the złoty line becomes the secondary one.
        rule.shows("≈ 48,00 zł")
        rule.gone("≈ 12,00 USDT")
    }

    @Test fun aBroadcastOpensFromTheProfileList() {
        enter()
        rule.tap(Loc.t("tab.profile"))
        rule.tap(Loc.t("profile.tab.more"))
        rule.tap("Big news")
        rule.shows("Read all about it")
        // Its back control has no colour of its own: it takes the app's text colour, not black.
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text layouts of the "‹" node; single() fails
        // unless there is exactly one.
        rule.onNodeWithText("‹").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // The colour comes from the laid-out style, so a colour the composable set itself would
        // show up here.
        assertEquals(Brand.text, layout.single().layoutInput.style.color)
    }

    @Test fun likeCommentReplyAndDeleteOnAPost() {
        enter()
        rule.tap("Welcome to the new app")
        // The empty heart counter shows 0 likes; after the tap it turns into a filled heart with
        // 1.
        rule.tap("♡ 0")
        rule.shows("♥ 1")
        rule.type(Loc.t("news.write_comment"), "Nice update")
        rule.tap(Loc.t("news.send"))
        // Sending is asynchronous, so the test waits until the db holds the comment.
        await { db.tx { db.news.comments.size } == 1 }
        rule.tap(Loc.t("news.reply"))
        rule.type(Loc.t("news.write_comment"), "Thanks!")
        rule.tap(Loc.t("news.send"))
        await { db.tx { db.news.comments.size } == 2 }
        rule.shows("Thanks!")
        // Destructuring takes the first two comments in the db's order: the top comment, then the
        // reply.
        val (top, reply) = db.tx { db.news.comments.toList() }
        // The reply is attached to the top comment through parentId.
        assertEquals(top.id, reply.parentId)
        rule.tap(Loc.t("news.delete"))
        rule.gone("Nice update")
        // The top comment is soft-deleted: its deleted flag is set, read inside db.tx, while the
        // comment stays in the list.
        assert(db.tx { top.deleted })
    }
}

@RunWith(RobolectricTestRunner::class)
class WorkerTest : AppTest({ signIn("courier") }) {
    @Test fun workerAccountSeesTheWorkerScreen() {
        rule.shows("Кабинет курьера")
        rule.shows("Заложено")
        // A worker account gets the courier screen in place of the tabbed app, so the Home tab
        // label is absent.
        assertFalse(rule.has(Loc.t("tab.home")))
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest({
    /**
     * Setup announces version code 26 named 2.15 in the server settings; the tests expect the app
     * to offer it as an update.
     */
    db.tx { db.settings["android_version_code"] = "26"; db.settings["android_version_name"] = "2.15" }
}) {
    private val updater get() = FenneRia.instance.appUpdate

    @Test fun announcedVersionDownloadsAfterThePermissionStepAndCommitsAnInstallSession() {
        val installer: PackageInstaller = FenneRia.instance.packageManager.packageInstaller
        var committed = false
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            // Only a successful finish of an install session sets committed; the other callbacks
            // are required overrides with nothing to do.
            override fun onFinished(sessionId: Int, success: Boolean) { committed = success }
        })
        rule.tap(Loc.t("update.action"))
        // Without the install permission the update flow first shows a permission step; its button
        // must open the system's unknown-sources settings.
        rule.tap(Loc.t("update.permission_btn"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(FenneRia.instance).nextStartedActivity.action)
        // Grants the permission in the shadow package manager, as the user would in that settings
        // screen.
        shadowOf(FenneRia.instance.packageManager).setCanRequestPackageInstalls(true)
        // Leaving and resuming the activity is the return from settings, which lets the update
        // continue to download and commit the session.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        await { committed }
        // After the commit the updater stays in the Installing phase.
        assertEquals(AppUpdate.Phase.Installing, updater.ui.value.phase)
    }

    @Test fun dismissedSoftUpdateStaysHidden() {
        rule.shows(Loc.t("update.title"))
        rule.tap(Loc.t("update.later"))
        rule.gone(Loc.t("update.title"))
        // A fresh check after dismissal must not bring the same update back; idle gives that check
        // time to complete before the phase is read.
        updater.check()
        idle(1_500)
        assertEquals(AppUpdate.Phase.Hidden, updater.ui.value.phase)
    }
}
