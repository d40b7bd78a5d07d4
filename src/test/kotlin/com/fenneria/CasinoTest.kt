package com.fenneria

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.fenneria.data.ApiException
import com.fenneria.ui.AppSettings
import com.fenneria.ui.Loc
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private fun AppTest.openCasino() {
    rule.tap(Loc.t("tab.casino"))
    rule.shows(Loc.t("casino.your_balance"))
}

@RunWith(RobolectricTestRunner::class)
class ChipExchangeTest : AppTest({
    signIn("demo")
    db.tx { db.settings["chips_enabled"] = "1"; db.settings["chips_test_mode"] = "0" }
}) {
    private val demo get() = db.tx { db.user("demo") }

    @Test fun exchangingMoneyForChipsMovesBothBalances() {
        openCasino()
        rule.tap("Обменять на TrueCoin")
        rule.type("Сумма, zł", "40")
        rule.tap("Обменять", last = true)
        rule.gone("Сумма, zł")
        assertEquals(110.0, demo.balance, 0.001)
        assertEquals(90.0, demo.chipBalance, 0.001)
        await { vm.user.value?.chip_balance == 90.0 }
    }

    @Test fun allExchangesTheBalanceRoundedDown() {
        db.tx { demo.balance = 10.001375 } // 40.0055 zł at 0.25 USDT a złoty
        vm.refreshMe()
        await { vm.user.value?.balance == 10.001375 }
        openCasino()
        rule.tap("Обменять на TrueCoin")
        rule.tap("Всё")
        rule.tap("Обменять", last = true)
        rule.gone("Сумма, zł")
        assertEquals(90.0, demo.chipBalance, 0.001)
    }

    @Test fun anExchangeAboveTheBalanceShowsTheError() {
        openCasino()
        rule.tap("Обменять на TrueCoin")
        rule.type("Сумма, zł", "1000")
        rule.tap("Обменять", last = true)
        rule.shows("Недостаточно zł")
        assertEquals(120.0, demo.balance, 0.001)
    }
}

// A phone-sized screen: the hub's game grid sits below the balance and the wheel banner.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class CasinoTest : AppTest({
    signIn("demo")
    db.tx { db.user("courier").chipBalance = 100.0 }
}) {
    private val demo get() = db.tx { db.user("demo") }

    @Test fun aQuickRoundOfTheSmallestChipMovesTheBalanceByTheShownResult() {
        openCasino()
        rule.tap("Авторский слот")
        rule.onNode(hasText("1") and hasClickAction()).performClick()
        rule.tap("Играть на 1 ")
        await { db.tx { db.rounds.isNotEmpty() } }
        val round = db.tx { db.rounds.single() }
        assertEquals(0.25, round.bet, 0.001) // 1 zł at 0.25 USDT a złoty
        rule.shows(if (round.win > 0) "+ " else "Не повезло")
        // Test mode: the round is played with chips.
        assertEquals(50.0 - round.bet + round.win, demo.chipBalance, 0.001)
        await { vm.user.value?.chip_balance == demo.chipBalance }
    }

    @Test fun withoutARateAQuickRoundIsShownAndBetInUsdt() {
        openCasino()
        AppSettings.setRates(emptyList())
        rule.tap("Авторский слот")
        rule.onNode(hasText("1") and hasClickAction()).performClick()
        rule.tap("Играть на 1 USDT")
        await { db.tx { db.rounds.isNotEmpty() } }
        assertEquals(1.0, db.tx { db.rounds.single() }.bet, 0.001)
    }

    @Test fun theChipHistoryGoesBackToTheHub() {
        openCasino()
        rule.tap("История")
        rule.shows("Тестовые TrueCoin")
        rule.tap("Назад")
        rule.shows(Loc.t("casino.your_balance"))
    }

    @Test fun theWheelShowsThePrizeAndASecondSpinIsRefused() {
        openCasino()
        rule.tap("Колесо удачи")
        rule.tap("Крутить")
        rule.shows("Сегодня уже крутили")
        val prize = demo.balance - 120.0
        rule.shows(if (prize > 0) "Выигрыш" else "Увы, пусто")
        val refused = runCatching { runBlocking { FenneRia.instance.api.wheelSpin() } }.exceptionOrNull()
        assertTrue(refused is ApiException)
        assertEquals(prize, demo.balance - 120.0, 0.001)
    }

    @Test fun theWheelShowsWhyItsStatusDidNotLoad() {
        openCasino()
        stand.stub.stop()
        rule.tap("Колесо удачи")
        rule.shows("Failed to connect")
    }

    @Test fun blackjackDealHitStandEndsWithAnOutcomeAndTheBalanceFollowsIt() {
        openCasino()
        rule.tap("Блэкджек")
        rule.tap("Против ИИ")
        rule.tap("Раздать")
        await { db.tx { demo.id in db.casino.blackjack } }
        val game = db.tx { db.casino.blackjack.getValue(demo.id) }
        await { db.tx { game.player.size } == 2 }
        if (!db.tx { game.done }) { rule.tap("Взять"); await { db.tx { game.player.size } == 3 } }
        if (!db.tx { game.done }) rule.tap("Хватит")
        await { db.tx { game.done } }
        rule.shows(when (game.outcome) { "win" -> "Вы выиграли"; "blackjack" -> "БЛЭКДЖЕК"; "push" -> "Ничья"; else -> "Вы проиграли" })
        val stake = if (game.doubled) game.bet * 2 else game.bet
        assertEquals(50.0 - stake + game.win, demo.chipBalance, 0.001)
    }

    @Test fun pvpTwoPlayersActAndTheResultShows() {
        openCasino()
        rule.tap("Блэкджек")
        rule.tap("Между игроками")
        rule.tap("50")
        rule.tap("Создать комнату")
        rule.shows("Ожидание второго игрока")
        val room = db.tx { db.casino.rooms.single() }
        db.tx { db.casino.pvpJoin(db.user("courier"), room.id) }
        rule.shows("Дилер")
        if (db.tx { room.turn == 0 && !room.seats[0].done }) rule.tap("Хватит")
        await { db.tx { room.seats[0].done } }
        db.tx { if (!room.seats[1].done) db.casino.pvpAction(db.user("courier"), room.id, "stand") }
        await { db.tx { room.status } == "finished" }
        rule.shows("В лобби")
        val mine = db.tx { room.seats[0] }
        rule.shows(when (mine.outcome) { "win" -> "Вы выиграли"; "blackjack" -> "БЛЭКДЖЕК"; "push" -> "Ничья"; else -> "Вы проиграли" })
        assertEquals(50.0 - 50.0 + mine.win, demo.chipBalance, 0.001)
    }
}
