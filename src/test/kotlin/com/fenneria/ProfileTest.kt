package com.fenneria

import android.app.NotificationManager
import com.fenneria.data.SupportSend
import com.fenneria.ui.Loc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * tab is the suffix of the profile.tab.* key, such as "casino" or "more"; null stays on the
 * profile's first view.
 */
private fun AppTest.openProfile(tab: String? = null) {
    rule.tap(Loc.t("tab.profile"))
    rule.shows(Loc.t("profile.title"))
    tab?.let { rule.tap(Loc.t("profile.tab.$it")) }
}

@RunWith(RobolectricTestRunner::class)
class BalanceTest : AppTest({ signIn("demo") }) {
    private val demo get() = db.tx { db.user("demo") }

    private fun openBalance() {
        openProfile()
        rule.tap(Loc.t("common.balance"))
        rule.shows(Loc.t("balance.current"))
    }

    // The request card stays up while the top-up is pending; cancelling removes it and moves the
    // server's status from pending to cancelled.
    @Test fun aRequestIsActiveWithItsCardThenCancelled() {
        openBalance()
        rule.type(Loc.t("balance.amount") + ", USDT", "20")
        rule.tap(Loc.t("balance.create_request"))
        rule.shows("TXa1b2c3d4e5f6g7h8i9j0kLmNoPqRsTuV")
        assertEquals("pending", db.tx { db.topups.single().status })
        rule.tap(Loc.t("common.cancel"))
        rule.gone("TXa1b2c3d4e5f6g7h8i9j0kLmNoPqRsTuV")
        assertEquals("cancelled", db.tx { db.topups.single().status })
    }

    @Test fun anApprovedRequestCreditsTheBalanceWithANotificationAndTheBanner() {
        // Created straight in the server's database, without touching the UI: 40 in PLN through
        // the bank method.
        val request = db.tx { db.balance.create(demo, com.fenneria.data.CreateTopup(40.0, "PLN", "pln_bank")) }
        rule.shows(Loc.t("news.subtitle"))
        idle(1_500) // the first pass of the top-up watch only records what is approved already
        // Approved only after the idle above, so the watch sees the change as new and raises the
        // notification.
        db.tx { db.balance.approveTopup(request.id) }
        rule.shows(Loc.t("notify.topup.title"))
        // 40 PLN at 0.25 USDT a złoty is 10 USDT, and 120 + 10 = 130.
        await { vm.user.value?.balance == 130.0 }
        val nm = FenneRia.instance.getSystemService(NotificationManager::class.java)
        // Exactly one system notification is posted for the approval.
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test fun anApprovedRequestLeavesTheOpenScreenWithNothingToCancel() {
        openBalance()
        rule.type(Loc.t("balance.amount") + ", USDT", "20")
        rule.tap(Loc.t("balance.create_request"))
        rule.shows("TXa1b2c3d4e5f6g7h8i9j0kLmNoPqRsTuV")
        // Approval comes from the server side while the request card is still on screen.
        db.tx { db.balance.approveTopup(db.topups.single().id) }
        rule.gone("TXa1b2c3d4e5f6g7h8i9j0kLmNoPqRsTuV")
        // Once the card is gone, the form to create a new request is back.
        rule.shows(Loc.t("balance.create_request"))
    }

    @Test fun theBalanceShowsInTheChosenCurrencyOnProfileAndBalance() {
        openProfile()
        rule.shows("480,00 zł") // 120 USDT at 0.25 USDT a złoty
        rule.tap(Loc.t("common.balance"))
        rule.shows(Loc.t("balance.current"))
        rule.shows("480,00 zł")
    }

    @Test fun aPromoCodeCreditsOnceAndBadCodesShowTheError() {
        openBalance()
        rule.tap(Loc.t("balance.tab.promo"))
        rule.type(Loc.t("balance.enter_promo"), "WINTER10")
        rule.tap(Loc.t("balance.activate"))
        // The first activation credits 10, taking demo from 120 to 130.
        rule.shows("на баланс")
        await { vm.user.value?.balance == 130.0 }
        rule.type(Loc.t("balance.enter_promo"), "WINTER10")
        rule.tap(Loc.t("balance.activate"))
        rule.shows("Промокод уже использован")
        rule.type(Loc.t("balance.enter_promo"), "NOPE")
        rule.tap(Loc.t("balance.activate"))
        rule.shows("Промокод не найден")
        // Neither the reused code nor the unknown one changes the balance, so the code credited
        // once.
        assertEquals(130.0, demo.balance, 0.001)
    }

    @Test fun theHistoryListsTheOperations() {
        // A negative amount logged as a purchase must appear in the history tab.
        db.tx { db.log(demo, -12.0, "purchase", "Green tea 50 g") }
        openBalance()
        rule.tap(Loc.t("balance.tab.history"))
        rule.shows("Green tea 50 g")
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest({
    signIn("demo")
    db.tx {
        // These two rounds feed the casino tab: 2 rounds played, and 10 + 5 gives the 15,00 USDT
        // shown.
        db.rounds += stubs.SRound(db.newId(), db.user("demo").id, "spin", 10.0, 25.0, false)
        db.rounds += stubs.SRound(db.newId(), db.user("demo").id, "books", 5.0, 0.0, false)
        // The support reply must appear in support mode; the general post below must not.
        db.chat.staffReply(db.user("support"), db.user("demo"), SupportSend("Welcome to support"))
        db.chat.post(db.user("courier"), "general", com.fenneria.data.SendChat("Hello all"))
    }
}) {
    private val demo get() = db.tx { db.user("demo") }

    @Test fun changedAvatarAndBioShowAfterReload() {
        openProfile()
        rule.tap(Loc.t("profile.change_photo"))
        pickImage()
        // The picked photo is uploaded before saving; the server keeps uploads in
        // db.disputes.uploads.
        await { db.tx { db.disputes.uploads.size } == 1 }
        rule.type(Loc.t("profile.bio_hint"), "Tea lover")
        rule.tap(Loc.t("common.save"))
        await { demo.bio == "Tea lover" }
        // The avatar points at the server's uploads path.
        assertTrue(demo.avatarUrl!!.startsWith("/uploads/"))
        // Leaving and reopening the profile makes it load again from the server.
        rule.tap(Loc.t("tab.home"))
        openProfile()
        rule.shows("Tea lover")
        rule.shows("avatar")
    }

    @Test fun theCasinoTabShowsTheStatsOfRoundsPlayed() {
        openProfile("casino")
        rule.shows(Loc.t("profile.rounds"))
        rule.shows("2")
        rule.shows("15,00 USDT")
    }

    @Test fun aReferralRegisteredWithTheUsersCodeIsListed() {
        // Registering with demo's refCode makes the new user demo's referral.
        db.tx { db.register("friend", "secret99", demo.refCode) }
        openProfile("more")
        rule.shows("friend")
    }

    @Test fun aPasscodeSetInTheSecurityCardLocksTheAppInTheBackground() {
        openProfile("more")
        rule.tap("Пароль на приложение")
        rule.type("Новый код (цифры)", "2468")
        rule.type("Повторите код", "2468")
        rule.tap("Установить код")
        rule.shows("Код-пароль установлен")
        rule.tap("Закрыть", last = true)
        // With a passcode set, going to the background brings up the lock screen, checked here by
        // a text it shows.
        background()
        rule.shows("AC")
    }

    @Test fun aClaimSentShowsAsPending() {
        openProfile("more")
        rule.tap(Loc.t("claim.new"))
        rule.tap(Loc.t("claim.not_found"))
        rule.type(Loc.t("claim.amount"), "12")
        rule.type(Loc.t("claim.description"), "Green tea 50 g, Mokotów")
        rule.tap(Loc.t("claim.proof"))
        pickImage()
        rule.shows(Loc.t("claim.proof") + " ✓")
        rule.tap(Loc.t("claim.send"))
        rule.shows(Loc.t("claim.pending"))
        val claim = db.tx { db.claims.claims.single() }
        // The "not found" choice is stored as the not_found claim type.
        assertEquals("not_found", claim.claim_type)
        // The proof image is uploaded first, and the claim stores its path.
        assertTrue(claim.proof_url!!.startsWith("/uploads/"))
    }

    @Test fun supportOpensTheChatInSupportMode() {
        openProfile("more")
        rule.tap(Loc.t("common.support"))
        rule.shows("Welcome to support")
        // Support mode shows only the support thread, not the general channel.
        assertTrue(!rule.has("Hello all"))
        // Opening support leaves no chat channel queued for the chat screen.
        assertNull(com.fenneria.ui.AppSettings.pendingChatChannel.value)
    }

    @Test fun logoutReturnsToSignIn() {
        openProfile("more")
        rule.tap(Loc.t("common.logout"))
        rule.shows(Loc.t("auth.login_title"))
    }
}
