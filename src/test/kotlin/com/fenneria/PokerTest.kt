package com.fenneria

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.fenneria.ui.Loc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Fixes the emulated screen at 411 by 891 dp, so which texts are laid out does not depend on the
 * default device.
 */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class PokerTest : AppTest({ signIn("demo") }) {
    // A getter, so each read fetches the user again and sees balances the server has just changed.
    private val demo get() = db.tx { db.user("demo") }
    // Looked up by name on every read; first throws if no table is called Nova.
    private val nova get() = db.tx { db.poker.tables.first { it.name == "Nova" } }

    private fun openLobby() {
        rule.tap(Loc.t("tab.casino"))
        rule.tap("Покер")
        rule.shows("Nova")
    }

    /** Sits at Nova with the minimum buy-in and starts a hand. */
    private fun sitAndStart() {
        openLobby()
        rule.tap("Nova")
        rule.shows("LIVE")
        rule.tap("Сесть за стол")
        // Waits until the server holds the (table id, user id) buy-in pair, so the start tap comes
        // only after the seat is taken.
        await { db.tx { (nova.id to demo.id) in db.poker.buyIns } }
        rule.tap("Начать раздачу")
        // A hand keyed by the table id means the server has dealt.
        await { db.tx { nova.id in db.poker.hands } }
        rule.shows("Ваши карты")
    }

    @Test fun theLobbyListsTheSeededTables() {
        openLobby()
        rule.shows("Orbit")
        rule.shows("Блайнд")
    }

    @Test fun checkingOrCallingToTheShowdownPaysTheWinnerAndTheBalanceFollows() {
        sitAndStart()
        // The same hand object is read inside later transactions, so its fields follow the server
        // as the hand plays out.
        val hand = db.tx { db.poker.hands.getValue(nova.id) }
        val me = db.tx { hand.players.first { !it.bot } }
        while (!db.tx { hand.finished }) {
            // The number of community cards before this action, so the wait below can tell that
            // the street moved on.
            val streets = db.tx { hand.community.size }
            // From the server's state: the screen may still show the last street for a moment.
            rule.tap(if (db.tx { hand.currentBet > me.bet }) "Колл" else "Чек")
            // Each pass ends when the hand is over or a new card is dealt; one tap per street
            // keeps the loop from acting on a stale screen.
            await { db.tx { hand.finished || hand.community.size > streets } }
        }
        rule.shows("Победитель")
        // The balance is 120 less the 20 buy-in, plus the stack left at the table; for example, a
        // final stack of 36 gives 136.
        assertEquals(120.0 - 20.0 + me.stack, demo.balance, 0.001)
        // The view model's cached user lags the server, so wait for it to match.
        await { vm.user.value?.balance == demo.balance }
    }

    @Test fun foldEndsTheHandForTheUserAndItIsInTheHistory() {
        sitAndStart()
        rule.tap("Пас")
        val hand = db.tx { db.poker.hands.getValue(nova.id) }
        await { db.tx { hand.finished } }
        // Folding leaves demo out of the winners even once the bots finish the hand.
        assertFalse(demo.id in hand.winners)
        // The small blind was lost, the rest of the stack is back.
        assertEquals(120.0 - 1.0, demo.balance, 0.001)
        rule.tap("Выйти")
        // A real touch: nothing may cover the control.
        rule.onNode(hasText("История") and hasClickAction()).performClick()
        rule.shows("Проигрыш")
        // The single history row records a loss with the 1.0 small blind as its bet.
        assertTrue(db.tx { db.poker.history.single().let { !it.is_winner && it.bet == 1.0 } })
    }

    @Test fun aRaisePutsInTheTotalTheTableShows() {
        sitAndStart()
        // Preflop at Nova: the user posted the small blind of 1, the big blind is 2, so 4 is the least raise.
        rule.shows("4,00 USDT")
        rule.tap("Ставка")
        val hand = db.tx { db.poker.hands.getValue(nova.id) }
        await { db.tx { hand.community.isNotEmpty() } }
        // contributed counts the whole 4, including the blind of 1 already posted, not just the 3
        // added by the raise.
        assertEquals(4.0, db.tx { hand.players.first { !it.bot }.contributed }, 0.001)
    }

    @Test fun aNewHandStartsAfterANewBuyIn() {
        sitAndStart()
        rule.tap("Пас")
        rule.shows("Сесть за стол")
        // Without a fresh buy-in, no new hand is offered.
        assertFalse(rule.has("Новая раздача"))
        rule.tap("Сесть за стол")
        rule.tap("Начать раздачу")
        // A new unfinished hand replaces the folded one under the same table id.
        await { db.tx { !db.poker.hands.getValue(nova.id).finished } }
        rule.shows("Ваш ход")
    }

    @Test fun aChatLineReachesTheTable() {
        openLobby()
        rule.tap("Nova")
        rule.shows("LIVE")
        rule.type("Сообщение", "good luck")
        rule.tap("➤")
        rule.shows("demo: good luck")
        // The table's live chat holds pairs; the second part is the message text.
        assertEquals("good luck", db.tx { db.live(nova.id, "poker").chat.single().second })
    }
}
