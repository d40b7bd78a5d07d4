/*
 * STAND-IN (see StubServer.kt) for the game server, no more: casino settings; each quick round
 * draws a random outcome with the game's win chance and moves the balance (or the chips in chip
 * mode) by it; chip exchange and history; the wheel with weighted sectors and one spin a period;
 * blackjack with a real shuffled deck (dealer draws to 17); PvP blackjack rooms for two players;
 * the rounds and the pages (stubs/games/) of the WebView games: roulette, crash and two slots.
 */
package stubs

import com.fenneria.data.BlackjackActionIn
import com.fenneria.data.BlackjackDealIn
import com.fenneria.data.BlackjackState
import com.fenneria.data.CasinoSettings
import com.fenneria.data.ChipExchangeIn
import com.fenneria.data.ChipExchangeOut
import com.fenneria.data.ChipRound
import com.fenneria.data.GameResult
import com.fenneria.data.WheelStatus
import com.fenneria.ui.screens.casino.BjRoom
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import java.io.File
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Duration
import java.time.Instant
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private val suits = listOf("♠", "♥", "♦", "♣")
private val ranks = listOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")

/** A shuffled 52-card deck. */
fun newDeck(random: Random): ArrayDeque<String> = ArrayDeque(suits.flatMap { s -> ranks.map { it + s } }.shuffled(random))

/** Blackjack total: faces 10, aces 11 or 1. */
fun bjTotal(cards: List<String>): Int {
    var total = 0
    var aces = 0
    cards.forEach { c ->
        when (val r = c.dropLast(1)) {
            "A" -> { total += 11; aces++ }
            "J", "Q", "K" -> total += 10
            else -> total += r.toInt()
        }
    }
    while (total > 21 && aces > 0) { total -= 10; aces-- }
    return total
}

/** A hand against the dealer's: the outcome and what comes back of [stake] (a natural pays 2.5×, unless the dealer has one too). */
fun bjSettle(player: List<String>, dealer: List<String>, stake: Double): Pair<String, Double> {
    val p = bjTotal(player)
    val d = bjTotal(dealer)
    val outcome = when {
        p > 21 -> "lose"
        p == 21 && player.size == 2 && !(d == 21 && dealer.size == 2) -> "blackjack"
        d > 21 || p > d -> "win"
        p == d -> "push"
        else -> "lose"
    }
    return outcome to when (outcome) { "blackjack" -> stake * 2.5; "win" -> stake * 2; "push" -> stake; else -> 0.0 }
}

class SBlackjack(val bet: Double, val chips: Boolean, val deck: ArrayDeque<String>) {
    val player = mutableListOf<String>()
    val dealer = mutableListOf<String>()
    var doubled = false
    var done = false
    var outcome: String? = null
    var win = 0.0
}

class SPvpSeat(val userId: Int) {
    val cards = mutableListOf<String>()
    var done = false
    var outcome: String? = null
    var win = 0.0
}

class SPvpRoom(val id: Int, val code: String, val bet: Double, val chips: Boolean, val deck: ArrayDeque<String>) {
    val seats = mutableListOf<SPvpSeat>()
    val dealer = mutableListOf<String>()
    var status = "waiting"
    var turn = 0
}

class CasinoStore(private val db: StubDb, seed: JsonObject) {
    var random = Random(seed["random_seed"]!!.jsonPrimitive.int)
    var settings = stubJson.decodeFromJsonElement(CasinoSettings.serializer(), seed["casino_settings"]!!)
    val wheelSpins = mutableMapOf<Int, Instant>()
    val blackjack = mutableMapOf<Int, SBlackjack>()
    val rooms = mutableListOf<SPvpRoom>()

    /** Chips play when they are on, or in test mode (as the app's AppSettings.chipPlay says). */
    fun chipPlay() = db.settings["chips_enabled"] == "1" || db.settings["chips_test_mode"] != "0"

    fun funds(u: SUser, chips: Boolean) = if (chips) u.chipBalance else u.balance

    private fun move(u: SUser, chips: Boolean, amount: Double) { if (chips) u.chipBalance += amount else u.balance += amount }

    /** Takes a bet from the funds in use, refusing it outside [min]..[max] or above the funds. */
    fun charge(u: SUser, bet: Double, min: Double, max: Double, chips: Boolean = chipPlay()): Boolean {
        if (bet < min || bet > max) fail("Ставка от $min до $max")
        if (funds(u, chips) < bet) fail("Недостаточно средств")
        move(u, chips, -bet)
        u.xp += bet
        return chips
    }

    fun record(u: SUser, game: String, bet: Double, win: Double, chips: Boolean) {
        move(u, chips, win)
        db.rounds += SRound(db.newId(), u.id, game, bet, win, chips)
        if (!chips) db.log(u, win - bet, "casino", game)
    }

    /** One quick round: a win with the game's chance pays bet × multiplier. */
    fun round(u: SUser, game: String, bet: Double, body: JsonObject = JsonObject(emptyMap())): GameResult {
        val s = settings
        when (game) {
            "roulette" -> return roulette(u, bet, body["choice"]?.jsonPrimitive?.content ?: "red")
            "crash" -> return crash(u, bet, body["target"]?.jsonPrimitive?.double ?: 2.0)
            // The slot pages play like the author's slot, within their own bet limits.
            "olympus", "trueslot" -> {
                val chips = charge(u, bet, s.olympus_min_bet ?: s.spin_min_bet, s.olympus_max_bet ?: s.spin_max_bet)
                val won = random.nextDouble() < s.spin_win_chance
                val win = if (won) bet * s.spin_payout_multiplier else 0.0
                record(u, game, bet, win, chips)
                return GameResult(game, bet, win, funds(u, chips), visual("spin", won))
            }
        }
        val (chance, min, max, mult) = when (game) {
            "spin" -> listOf(s.spin_win_chance, s.spin_min_bet, s.spin_max_bet, s.spin_payout_multiplier)
            "books" -> listOf(s.books_win_chance, s.books_min_bet, s.books_max_bet, s.books_payout_multiplier)
            "durak" -> listOf(s.durak_win_chance, s.durak_min_bet, s.durak_max_bet, s.durak_payout_multiplier)
            "poker" -> listOf(s.poker_win_chance, s.poker_min_bet, s.poker_max_bet, s.poker_payout_multiplier)
            else -> fail("Неизвестная игра", HttpStatusCode.NotFound)
        }
        val chips = charge(u, bet, min, max)
        val won = random.nextDouble() < chance
        val win = if (won) bet * mult else 0.0
        record(u, game, bet, win, chips)
        return GameResult(game, bet, win, funds(u, chips), visual(game, won))
    }

    private fun visual(game: String, won: Boolean): JsonElement {
        val symbols = listOf("🍒", "🍋", "🔔", "⭐", "7️⃣")
        return when (game) {
            "spin" -> buildJsonObject {
                putJsonArray("reels") {
                    val first = symbols.random(random)
                    repeat(3) { i -> add(JsonPrimitive(if (won || i == 0) first else symbols.filter { it != first }.random(random))) }
                }
            }
            "books" -> buildJsonObject {
                putJsonArray("grid") {
                    repeat(3) { r -> add(kotlinx.serialization.json.JsonArray(List(3) { c -> JsonPrimitive(if (won && r == 1) "📕" else symbols[(r + c) % symbols.size]) })) }
                }
            }
            "durak" -> buildJsonObject { put("winner", if (won) "player" else "bot"); put("trump", suits.random(random)) }
            else -> buildJsonObject {
                val deck = newDeck(random)
                putJsonArray("player") { repeat(5) { add(JsonPrimitive(deck.removeFirst())) } }
                putJsonArray("dealer") { repeat(5) { add(JsonPrimitive(deck.removeFirst())) } }
            }
        }
    }

    /** European roulette: a colour pays 2×, a number 36×. */
    private fun roulette(u: SUser, bet: Double, choice: String): GameResult {
        val chips = charge(u, bet, settings.roulette_min_bet ?: 1.0, settings.roulette_max_bet ?: 100.0)
        val n = random.nextInt(37)
        val reds = setOf(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36)
        val color = if (n == 0) "green" else if (n in reds) "red" else "black"
        val win = when (choice) { color -> bet * 2; n.toString() -> bet * 36; else -> 0.0 }
        record(u, "roulette", bet, win, chips)
        return GameResult("roulette", bet, win, funds(u, chips), buildJsonObject { put("number", n); put("color", color) })
    }

    /** Crash: the rocket climbs to a random point; cashing out at [target] or below it pays bet × target. */
    private fun crash(u: SUser, bet: Double, target: Double): GameResult {
        if (target < 1.01) fail("Множитель от 1.01")
        val chips = charge(u, bet, settings.crash_min_bet ?: 1.0, settings.crash_max_bet ?: 100.0)
        val point = (0.99 / (1 - random.nextDouble())).coerceIn(1.0, 100.0)
        val win = if (point >= target) bet * target else 0.0
        record(u, "crash", bet, win, chips)
        return GameResult("crash", bet, win, funds(u, chips), buildJsonObject { put("crash_point", point); put("target", target) })
    }

    fun exchange(u: SUser, body: ChipExchangeIn): ChipExchangeOut {
        val testMode = db.settings["chips_test_mode"] != "0"
        if (db.settings["chips_enabled"] != "1" || testMode) fail("Обмен недоступен")
        if (body.amount <= 0) fail("Введите сумму")
        val rate = { code: String -> db.rates.firstOrNull { it.code == code }?.rate_rub ?: 1.0 }
        val usdt = if (body.currency == "USDT") body.amount else body.amount * rate(body.currency)
        if (u.balance + 0.001 < usdt) fail("INSUFFICIENT")
        u.balance -= usdt
        // 1 zł = 1 TrueCoin.
        u.chipBalance += if (body.currency == "PLN") body.amount else usdt / rate("PLN")
        db.log(u, -usdt, "chips", "Обмен на TrueCoin")
        return ChipExchangeOut(u.balance, u.chipBalance, "TrueCoin", test_mode = false, can_buy = true)
    }

    private val period get() = if (settings.wheel_period == "weekly") Duration.ofDays(7) else Duration.ofDays(1)

    fun wheelStatus(u: SUser): WheelStatus {
        val next = wheelSpins[u.id]?.plus(period)
        val can = next == null || next.isBefore(Instant.now())
        return WheelStatus(can, if (can) null else next.toString(), settings.wheel_period, settings.wheel_sectors, settings.wheel_image_url)
    }

    /** A weighted sector; its amount goes to the balance. */
    fun wheelSpin(u: SUser): GameResult {
        if (!wheelStatus(u).can_spin) fail("Колесо уже крутили — приходите позже")
        val sectors = settings.wheel_sectors.map { it.jsonObject }
        val total = sectors.sumOf { it["weight"]?.jsonPrimitive?.double ?: 1.0 }
        var pick = random.nextDouble() * total
        val idx = sectors.indexOfFirst { pick -= it["weight"]?.jsonPrimitive?.double ?: 1.0; pick < 0 }.coerceAtLeast(0)
        val amount = sectors[idx]["amount"]?.jsonPrimitive?.double ?: 0.0
        wheelSpins[u.id] = Instant.now()
        u.balance += amount
        if (amount > 0) db.log(u, amount, "wheel", "Колесо удачи")
        return GameResult("wheel", 0.0, amount, u.balance, buildJsonObject { put("sector_index", idx); put("label", sectors[idx]["label"]!!) })
    }

    fun bjDeal(u: SUser, bet: Double): BlackjackState {
        if (blackjack[u.id]?.done == false) fail("Закончите текущую раздачу")
        val chips = charge(u, bet, settings.blackjack_min_bet ?: 1.0, settings.blackjack_max_bet ?: 100.0)
        val g = SBlackjack(bet, chips, newDeck(random))
        repeat(2) { g.player += g.deck.removeFirst(); g.dealer += g.deck.removeFirst() }
        blackjack[u.id] = g
        if (bjTotal(g.player) == 21) bjFinish(u, g)
        return bjOut(u, g)
    }

    fun bjAction(u: SUser, action: String): BlackjackState {
        val g = blackjack[u.id]?.takeIf { !it.done } ?: fail("Нет активной раздачи")
        when (action) {
            "hit" -> { g.player += g.deck.removeFirst(); if (bjTotal(g.player) >= 21) bjFinish(u, g) }
            "stand" -> bjFinish(u, g)
            "double" -> {
                if (g.player.size != 2) fail("Удвоить можно только на двух картах")
                if (funds(u, g.chips) < g.bet) fail("Недостаточно средств")
                move(u, g.chips, -g.bet)
                g.doubled = true
                g.player += g.deck.removeFirst()
                bjFinish(u, g)
            }
            else -> fail("Неизвестное действие")
        }
        return bjOut(u, g)
    }

    /** The dealer draws to 17, then the hands compare; the stake comes back with the win. */
    private fun bjFinish(u: SUser, g: SBlackjack) {
        val stake = if (g.doubled) g.bet * 2 else g.bet
        if (bjTotal(g.player) <= 21) while (bjTotal(g.dealer) < 17) g.dealer += g.deck.removeFirst()
        val (outcome, win) = bjSettle(g.player, g.dealer, stake)
        g.outcome = outcome; g.win = win
        g.done = true
        record(u, "blackjack", stake, g.win, g.chips)
    }

    private fun bjOut(u: SUser, g: SBlackjack): BlackjackState {
        val dealer = if (g.done) g.dealer else listOf(g.dealer[0], "??")
        val canAct = !g.done
        return BlackjackState(
            bet = g.bet, player = g.player.toList(), dealer = dealer, player_total = bjTotal(g.player),
            dealer_total = bjTotal(dealer.filter { it != "??" }), done = g.done, outcome = g.outcome, doubled = g.doubled,
            can_hit = canAct, can_stand = canAct, can_double = canAct && g.player.size == 2 && funds(u, g.chips) >= g.bet,
            win = g.win, balance = funds(u, g.chips),
        )
    }

    fun room(id: Int) = rooms.firstOrNull { it.id == id } ?: fail("Комната не найдена", HttpStatusCode.NotFound)

    fun pvpCreate(u: SUser, bet: Double): SPvpRoom {
        val chips = charge(u, bet, settings.blackjack_min_bet ?: 1.0, Double.MAX_VALUE)
        val code = (1..5).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random(random) }.joinToString("")
        return SPvpRoom(db.newId(), code, bet, chips, newDeck(random)).also { it.seats += SPvpSeat(u.id); rooms += it }
    }

    fun pvpJoin(u: SUser, id: Int): SPvpRoom {
        val r = room(id)
        if (r.status != "waiting" || r.seats.any { it.userId == u.id }) fail("В эту комнату нельзя войти")
        charge(u, r.bet, 0.0, Double.MAX_VALUE, r.chips)
        r.seats += SPvpSeat(u.id)
        r.status = "playing"
        repeat(2) { r.seats.forEach { s -> s.cards += r.deck.removeFirst() }; r.dealer += r.deck.removeFirst() }
        r.seats.forEach { if (bjTotal(it.cards) == 21) it.done = true }
        pvpAdvance(r)
        return r
    }

    fun pvpAction(u: SUser, id: Int, action: String): SPvpRoom {
        val r = room(id)
        val seat = r.seats.firstOrNull { it.userId == u.id } ?: fail("Вы не в этой комнате")
        if (r.status != "playing" || r.seats.indexOf(seat) != r.turn || seat.done) fail("Сейчас не ваш ход")
        when (action) {
            "hit" -> { seat.cards += r.deck.removeFirst(); if (bjTotal(seat.cards) >= 21) seat.done = true }
            "stand" -> seat.done = true
            "double" -> {
                if (seat.cards.size != 2) fail("Удвоить можно только на двух картах")
                charge(u, r.bet, 0.0, Double.MAX_VALUE, r.chips)
                seat.cards += r.deck.removeFirst()
                seat.win = -1.0 // marks the doubled stake until the result
                seat.done = true
            }
            else -> fail("Неизвестное действие")
        }
        pvpAdvance(r)
        return r
    }

    /** Passes the turn to the next seat still playing; with none left the dealer plays and pays out. */
    private fun pvpAdvance(r: SPvpRoom) {
        val next = r.seats.indexOfFirst { !it.done }
        if (next >= 0) { r.turn = next; return }
        while (bjTotal(r.dealer) < 17) r.dealer += r.deck.removeFirst()
        r.seats.forEach { s ->
            val stake = if (s.win < 0) r.bet * 2 else r.bet
            val (outcome, win) = bjSettle(s.cards, r.dealer, stake)
            s.outcome = outcome; s.win = win
            record(db.users.first { it.id == s.userId }, "blackjack_pvp", stake, s.win, r.chips)
        }
        r.status = "finished"
    }

    fun pvpLeave(u: SUser, id: Int) {
        val r = room(id)
        val seat = r.seats.firstOrNull { it.userId == u.id } ?: return
        if (r.status == "waiting") { move(u, r.chips, r.bet); rooms -= r; return }
        // Leaving a running game stands the hand where it is.
        if (r.status == "playing" && !seat.done) { seat.done = true; pvpAdvance(r) }
    }

    fun roomOut(r: SPvpRoom, u: SUser): BjRoom {
        val me = r.seats.firstOrNull { it.userId == u.id }
        val other = r.seats.firstOrNull { it.userId != u.id }
        val done = r.status == "finished"
        val dealer = if (done) r.dealer.toList() else r.dealer.take(1) + if (r.dealer.size > 1) listOf("??") else emptyList()
        val name = { s: SPvpSeat? -> s?.let { seat -> db.users.first { it.id == seat.userId }.username } }
        return BjRoom(
            id = r.id, room_id = r.id, code = r.code, bet = r.bet, status = r.status,
            player1_name = name(r.seats.getOrNull(0)), player2_name = name(r.seats.getOrNull(1)),
            my_turn = r.status == "playing" && me != null && r.seats.indexOf(me) == r.turn,
            my_cards = me?.cards?.toList().orEmpty(), opponent_cards = other?.cards?.toList().orEmpty(), dealer_cards = dealer,
            my_total = me?.let { bjTotal(it.cards) }, opponent_total = other?.let { bjTotal(it.cards) },
            dealer_total = bjTotal(dealer.filter { it != "??" }), my_done = me?.done ?: false, opponent_done = other?.done ?: false,
            done = done, my_outcome = me?.outcome, opponent_outcome = other?.outcome, my_win = if (done) me?.win ?: 0.0 else 0.0,
        )
    }
}

fun Route.casinoRoutes(db: StubDb) {
    val c = db.casino
    get("/api/casino/settings") { call.respond(db.tx { c.settings }) }
    get("/api/chips/history") {
        val me = call.me(db)
        call.respond(db.tx { db.rounds.filter { it.userId == me.id && it.chips }.sortedByDescending { it.id }.map { ChipRound(it.id, it.game, it.bet, it.win, it.createdAt) } })
    }
    post("/api/chips/exchange") { val me = call.me(db); val body = call.receive<ChipExchangeIn>(); call.respond(db.tx { c.exchange(me, body) }) }
    get("/api/casino/wheel/status") { val me = call.me(db); call.respond(db.tx { c.wheelStatus(me) }) }
    post("/api/casino/wheel/spin") { val me = call.me(db); call.respond(db.tx { c.wheelSpin(me) }) }
    post("/api/casino/blackjack/deal") { val me = call.me(db); val body = call.receive<BlackjackDealIn>(); call.respond(db.tx { c.bjDeal(me, body.bet) }) }
    post("/api/casino/blackjack/action") { val me = call.me(db); val body = call.receive<BlackjackActionIn>(); call.respond(db.tx { c.bjAction(me, body.action) }) }
    post("/api/casino/{game}") {
        val me = call.me(db)
        val body = call.receive<JsonObject>()
        val bet = body["bet"]?.jsonPrimitive?.double ?: fail("Укажите ставку")
        call.respond(db.tx { c.round(me, call.parameters["game"].orEmpty(), bet, body) })
    }
    // The WebView games' pages (Crash, Olympus, TrueSlot); the app opens them with its query.
    get("/admin/games/{game}/index.html") {
        // Olympus and TrueSlot share the slot page, which reads its game from the path.
        val game = call.parameters["game"].takeUnless { it == "olympus" || it == "truegame" } ?: "slot"
        val page = File("stubs/games/$game.html").takeIf { it.isFile } ?: fail("Нет игры", HttpStatusCode.NotFound)
        call.respondFile(page)
    }

    get("/api/blackjack-pvp/rooms/available") {
        val me = call.me(db)
        call.respond(db.tx { c.rooms.filter { it.status == "waiting" && it.seats.none { s -> s.userId == me.id } }.map { c.roomOut(it, me) } })
    }
    post("/api/blackjack-pvp/rooms/create") {
        val me = call.me(db)
        val bet = call.receive<JsonObject>()["bet"]?.jsonPrimitive?.double ?: fail("Укажите ставку")
        call.respond(db.tx { c.roomOut(c.pvpCreate(me, bet), me) })
    }
    post("/api/blackjack-pvp/rooms/join/{id}") { val me = call.me(db); call.respond(db.tx { c.roomOut(c.pvpJoin(me, call.intParam()), me) }) }
    get("/api/blackjack-pvp/rooms/{id}") { val me = call.me(db); call.respond(db.tx { c.roomOut(c.room(call.intParam()), me) }) }
    post("/api/blackjack-pvp/rooms/{id}/action") {
        val me = call.me(db)
        val action = call.receive<JsonObject>()["action"]?.jsonPrimitive?.content ?: fail("Укажите действие")
        call.respond(db.tx { c.roomOut(c.pvpAction(me, call.intParam(), action), me) })
    }
    post("/api/blackjack-pvp/rooms/{id}/leave") { val me = call.me(db); db.tx { c.pvpLeave(me, call.intParam()) }; call.respond(JsonObject(emptyMap())) }
}
