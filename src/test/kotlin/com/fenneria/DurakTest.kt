package com.fenneria

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.fenneria.data.CreateDurakTable
import com.fenneria.ui.Loc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.SDurakGame

@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class DurakTest : AppTest({
    signIn("demo")
    db.tx { db.durak.create(db.user("courier"), CreateDurakTable("Open table", 10.0, 2, 1)) }
}) {
    private val demo get() = db.tx { db.user("demo") }

    private fun openLobby() {
        rule.tap(Loc.t("tab.casino"))
        rule.tap("Дурак")
        rule.shows("Создать стол")
    }

    /** Joins the open table, stakes and starts: the user attacks first against one bot. */
    private fun startGame(): SDurakGame {
        openLobby()
        rule.tap("Open table")
        rule.shows("LIVE")
        rule.tap("Сделать ставку")
        rule.tap("Начать игру")
        val table = db.tx { db.durak.tables.single { it.name == "Open table" } }
        await { db.tx { table.id in db.durak.games } }
        rule.shows("Козырь")
        return db.tx { db.durak.games.getValue(table.id) }
    }

    /** Sets the cards on the stand-in and sends the new state, as a deal would. */
    private fun deal(g: SDurakGame, attacker: Int, mine: List<String>, bot: List<String>, table: List<String> = emptyList(), deck: Boolean = true) = db.tx {
        g.attacker = attacker; g.defender = 1 - attacker
        g.players[0].hand.apply { clear(); addAll(mine) }
        g.players[1].hand.apply { clear(); addAll(bot) }
        g.table.clear(); table.forEach { g.table += it to null }
        if (!deck) g.deck.clear()
        db.live(g.tableId, "durak").broadcast { db.durak.stateFor(g, it) }
    }

    private fun plain(g: SDurakGame) = listOf("♠", "♥", "♦", "♣").filter { it != g.trump }

    @Test fun aPrivateTableIsJoinedWithItsCode() {
        openLobby()
        rule.tap("Создать стол")
        rule.type("Название", "Friends")
        rule.tap("Открытый стол")
        rule.tap("Создать")
        await { db.tx { db.durak.tables.any { it.name == "Friends" } } }
        val table = db.tx { db.durak.tables.single { it.name == "Friends" } }
        rule.shows("Код стола «Friends»: ${table.join_code}")
        rule.tap("Friends")
        rule.type("Код стола", table.join_code!!)
        rule.tap("Войти")
        rule.shows("LIVE")
        assertTrue(db.tx { (table.id to demo.id) in db.durak.members })
    }

    @Test fun aPrivateTableWithAPasswordIsJoinedWithTheCodeAndThePassword() {
        val table = db.tx { db.durak.create(db.user("courier"), CreateDurakTable("Club", 10.0, 2, 1, true, "pass1")) }
        openLobby()
        rule.tap("Club")
        rule.type("Код стола", table.join_code!!)
        rule.type("Пароль", "pass1")
        rule.tap("Войти")
        rule.shows("LIVE")
    }

    @Test fun aHandOfTenCardsPlaysItsLastCard() {
        val g = startGame()
        val (a, b) = plain(g)
        val mine = listOf("6", "7", "8", "9", "10").flatMap { listOf("$it$a", "$it$b") }
        deal(g, attacker = 0, mine = mine, bot = listOf("A$a", "A$b"))
        mine.forEach { rule.shows(it) } // the dealt hand, not the one before it
        // The card has to come on screen at its full size, and a touch there plays it.
        rule.onAllNodes(hasText(mine.last()) and hasClickAction()).onLast().performScrollTo().assertIsDisplayed().performClick()
        await { db.tx { mine.last() !in g.players[0].hand } }
    }

    @Test fun aThrownCardIsAnsweredByTheBot() {
        val g = startGame()
        val card = db.tx { g.players[0].hand.first() }
        val botCards = db.tx { g.players[1].hand.size }
        rule.tap(card, last = true)
        // The bot either beats it or takes it.
        await { db.tx { g.table.any { it.second != null } || g.players[1].hand.size > botCards } }
    }

    @Test fun beatingWithARightCardAndAWrongOneShowsTheServersError() {
        val g = startGame()
        val (a, b) = plain(g)
        deal(g, attacker = 1, mine = listOf("K$a", "6$b"), bot = listOf("7$a", "8$a"), table = listOf("9$a"))
        rule.shows("Взять")
        rule.tap("6$b", last = true)
        rule.shows("Этой картой не побить 9$a")
        val round = db.tx { g.round }
        rule.tap("K$a", last = true)
        // Beaten: the bot has nothing to add, so the cards go to bito and the user attacks next.
        await { db.tx { g.round > round && g.attacker == 0 } }
    }

    @Test fun takingPutsTheTableIntoTheHand() {
        val g = startGame()
        val (a, b) = plain(g)
        deal(g, attacker = 1, mine = listOf("6$b", "7$b"), bot = listOf("7$a", "8$a"), table = listOf("9$a"))
        rule.tap("Взять")
        await { db.tx { "9$a" in g.players[0].hand } }
    }

    @Test fun aFinishedGameNamesTheLoserAndPaysTheUser() {
        val g = startGame()
        val (a) = plain(g)
        deal(g, attacker = 0, mine = listOf("A${g.trump}"), bot = listOf("6$a", "7$a"), deck = false)
        rule.tap("A${g.trump}", last = true)
        await { db.tx { g.finished } }
        rule.shows("Дурак: Бот 1")
        assertEquals(130.0, demo.balance, 0.001)
        await { vm.user.value?.balance == 130.0 }
    }
}
