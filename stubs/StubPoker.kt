/*
 * STAND-IN (see StubServer.kt) for the poker game server, no more. Tables come from the seed;
 * /ws/{durak|poker}/{tableId}?token= checks the token and sends `state` (online, game_active,
 * seats, chat) on join and on changes, and relays chat. Poker: after the buy-in
 * (/api/poker/tables/{id}/play), `start` deals from a shuffled deck to the user and the table's
 * bots and posts the blinds; every action of the user gets a new `poker_state`; bots always check
 * or call; the streets deal the board; at the showdown the best hand by a simple rule wins the
 * pot: most cards of one rank, then the second-most, then the highest ranks (no straights or
 * flushes). The hand then goes to the history and the stack back to the balance.
 */
package stubs

import com.fenneria.data.PokerHand
import com.fenneria.data.PokerLivePot
import com.fenneria.data.PokerLiveSeat
import com.fenneria.data.PokerLiveShowdown
import com.fenneria.data.PokerLiveState
import com.fenneria.data.PokerPlay
import com.fenneria.data.PokerTable
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One open socket of a user at a table. */
class SConn(val user: SUser, val session: DefaultWebSocketServerSession)

/** What both table games share: the connections and the chat of one table. */
class LiveTable(val kind: String, val id: Int) {
    val conns = CopyOnWriteArrayList<SConn>()
    val chat = mutableListOf<Triple<SUser, String, String>>()
    var gameActive = false

    fun stateMessage(): String = buildJsonObject {
        put("type", "state")
        put("online", conns.map { it.user.id }.distinct().size)
        put("game_active", gameActive)
        putJsonArray("seats") { conns.map { it.user }.distinctBy { it.id }.forEach { u -> add(buildJsonObject { put("user_id", u.id); put("username", u.username) }) } }
        putJsonArray("chat") { chat.takeLast(50).forEach { (u, t, ts) -> add(buildJsonObject { put("user_id", u.id); put("username", u.username); put("text", t); put("ts", ts) }) } }
    }.toString()

    /** Sends to every connection; [each] builds a user's own copy (hidden cards differ). */
    fun broadcast(each: (SUser) -> String) {
        conns.forEach { c -> runCatching { runBlocking { c.session.send(Frame.Text(each(c.user))) } } }
    }
}

class SPokerPlayer(val userId: Int, val name: String, val bot: Boolean, var stack: Double) {
    val hole = mutableListOf<String>()
    var bet = 0.0
    var contributed = 0.0
    var folded = false
    var allIn = false
    var last = ""
}

class SPokerHand(val table: PokerTable, val players: List<SPokerPlayer>, val deck: ArrayDeque<String>, val dealerIdx: Int) {
    val community = mutableListOf<String>()
    var phase = "preflop"
    var currentBet = 0.0
    var finished = false
    var winners = listOf<Int>()
    var winPer = 0.0
    var showdown = listOf<PokerLiveShowdown>()
    var deadline = 0.0
}

class PokerStore(private val db: StubDb, seed: JsonObject) {
    val tables = seed["poker_tables"]!!.jsonArray.map {
        val o = it.jsonObject
        PokerTable(db.newId(), o["name"]!!.jsonPrimitive.content, "/media/poker-${o["name"]!!.jsonPrimitive.content.lowercase()}.png",
            o["blind"]!!.jsonPrimitive.double, o["min_buyin"]!!.jsonPrimitive.double, o["max_buyin"]!!.jsonPrimitive.double,
            o["seats_total"]!!.jsonPrimitive.int, o["bots_count"]!!.jsonPrimitive.int, true)
    }
    /** (table id, user id) → the bought-in stack. */
    val buyIns = mutableMapOf<Pair<Int, Int>, Double>()
    val hands = mutableMapOf<Int, SPokerHand>()
    val history = mutableListOf<PokerHand>()

    fun table(id: Int) = tables.firstOrNull { it.id == id } ?: fail("Стол не найден", HttpStatusCode.NotFound)

    fun tableOut(t: PokerTable) = t.copy(online = db.live(t.id, "poker").conns.map { it.user.id }.distinct().size,
        seats_taken = buyIns.keys.count { it.first == t.id } + t.bots_count, image_url = db.baseUrl + t.image_url)

    fun buyIn(u: SUser, tableId: Int, amount: Double): PokerHand {
        val t = table(tableId)
        if (amount < t.min_buyin || amount > t.max_buyin) fail("Бай-ин от ${t.min_buyin} до ${t.max_buyin}")
        if (u.balance < amount) fail("Недостаточно средств")
        if ((tableId to u.id) in buyIns) fail("Вы уже за столом")
        u.balance -= amount
        buyIns[tableId to u.id] = amount
        db.log(u, -amount, "poker", "Бай-ин: ${t.name}")
        return PokerHand(db.newId(), tableId, u.id, amount, 0.0, false, created_at = now())
    }

    fun start(u: SUser, t: PokerTable) {
        val stack = buyIns[t.id to u.id] ?: fail("Сначала купите фишки (бай-ин)")
        if (hands[t.id]?.finished == false) fail("Раздача уже идёт")
        val players = listOf(SPokerPlayer(u.id, u.username, false, stack)) +
            (1..t.bots_count).map { SPokerPlayer(-it, "Бот $it", true, t.max_buyin) }
        val h = SPokerHand(t, players, newDeck(db.casino.random), dealerIdx = players.size - 1)
        repeat(2) { players.forEach { p -> p.hole += h.deck.removeFirst() } }
        // Blinds: the first seat after the dealer posts the small one, the next the big one.
        post(h, players[0], t.blind / 2)
        // With one bot, the user at seat 0 posts the small blind and the bot, which is also the
        // dealer, posts the big one. In heads-up hold'em the dealer posts the small blind instead.
        // With no bots, 1 % 1 is 0, so the user posts both blinds.
        post(h, players[1 % players.size], t.blind)
        players[0].last = "SB"; players[1 % players.size].last = "BB"
        h.deadline = Instant.now().epochSecond + 20.0
        hands[t.id] = h
    }

    private fun post(h: SPokerHand, p: SPokerPlayer, amount: Double) {
        val a = minOf(amount, p.stack)
        p.stack -= a; p.bet += a; p.contributed += a
        if (p.stack == 0.0) p.allIn = true
        h.currentBet = maxOf(h.currentBet, p.bet)
    }

    private fun me(h: SPokerHand) = h.players.first { !it.bot }

    fun act(u: SUser, t: PokerTable, type: String, amount: Double?) {
        val h = hands[t.id]?.takeIf { !it.finished } ?: fail("Раздача не идёт")
        val p = me(h)
        if (p.userId != u.id) fail("Не ваш стол")
        if (p.folded || p.allIn) fail("Вы уже не ходите")
        val toCall = h.currentBet - p.bet
        when (type) {
            "poker.check" -> { if (toCall > 0) fail("Нельзя пропустить: нужно уравнять $toCall"); p.last = "check" }
            "poker.call" -> { post(h, p, toCall); p.last = "call" }
            // The amount is the player's total bet in the round, the one the table shows.
            "poker.bet" -> {
                val a = amount ?: fail("Укажите сумму")
                if (a < h.currentBet + t.blind) fail("Минимальная ставка ${h.currentBet + t.blind}")
                if (a - p.bet > p.stack) fail("Недостаточно фишек")
                post(h, p, a - p.bet); p.last = "bet"
            }
            "poker.all_in" -> { post(h, p, p.stack); p.last = "all-in" }
            "poker.fold" -> { p.folded = true; p.last = "fold"; finish(h); return }
            else -> fail("Неизвестное действие")
        }
        // Bots call whatever is needed.
        h.players.filter { it.bot && !it.folded }.forEach { b -> if (h.currentBet > b.bet) { post(h, b, h.currentBet - b.bet); b.last = "call" } else b.last = "check" }
        nextStreet(h)
    }

    private fun nextStreet(h: SPokerHand) {
        h.players.forEach { it.bet = 0.0 }
        h.currentBet = 0.0
        val allIn = me(h).allIn
        do {
            when (h.phase) {
                "preflop" -> { repeat(3) { h.community += h.deck.removeFirst() }; h.phase = "flop" }
                "flop" -> { h.community += h.deck.removeFirst(); h.phase = "turn" }
                "turn" -> { h.community += h.deck.removeFirst(); h.phase = "river" }
                else -> { finish(h); return }
            }
        } while (allIn)
        h.deadline = Instant.now().epochSecond + 20.0
    }

    /** Showdown by the stated simple rule, the pot to the winners, the user's stack back to the balance. */
    private fun finish(h: SPokerHand) {
        val pot = h.players.sumOf { it.contributed }
        // A fold by the user calls finish at once, so the bots still in are ranked on only the
        // cards dealt so far, and no further streets are played. In hold'em a hand with two or
        // more players left is played out, and a sole remaining player wins without showing cards.
        val live = h.players.filter { !it.folded }
        // Each hand is scored on all seven cards rather than the best five, as hold'em does. For
        // example, two players who share the same best five cards split the pot in hold'em, but
        // here a sixth or seventh card in the rank list can still break the tie.
        val scored = live.associateWith { score(it.hole + h.community) }
        val best = scored.values.maxWithOrNull(scoreOrder)!!
        val winners = scored.filterValues { scoreOrder.compare(it, best) == 0 }.keys
        h.winPer = pot / winners.size
        winners.forEach { it.stack += h.winPer }
        h.winners = winners.map { it.userId }
        h.showdown = live.map { p -> PokerLiveShowdown(p.userId, p.name, p.hole.toList(), rank = scored.getValue(p).first(), label = label(scored.getValue(p))) }
        h.finished = true
        h.phase = "showdown"
        val mine = me(h)
        val u = db.users.first { it.id == mine.userId }
        val won = if (mine.userId in h.winners) h.winPer else 0.0
        history += PokerHand(db.newId(), h.table.id, u.id, mine.contributed, won, mine.userId in h.winners,
            h.players.map { p -> buildJsonObject { put("username", p.name); put("stack", p.stack) } }, now())
        u.balance += mine.stack
        db.log(u, mine.stack, "poker", "Стол ${h.table.name}: фишки на баланс")
        db.rounds += SRound(db.newId(), u.id, "poker_table", mine.contributed, won, false)
        buyIns.remove(h.table.id to u.id)
    }

    /** (count of the commonest rank, count of the next, ranks high to low). */
    private fun score(cards: List<String>): List<Int> {
        val values = cards.map { "23456789TJQKA".indexOf(it.dropLast(1).replace("10", "T")[0]) + 2 }
        val groups = values.groupingBy { it }.eachCount().entries.sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })
        return listOf(groups[0].value, groups.getOrNull(1)?.value ?: 0) + groups.map { it.key }
    }

    private val scoreOrder = Comparator<List<Int>> { a, b ->
        a.zip(b).firstOrNull { (x, y) -> x != y }?.let { (x, y) -> x.compareTo(y) } ?: a.size.compareTo(b.size)
    }

    private fun label(s: List<Int>) = when {
        s[0] >= 4 -> "Каре"
        s[0] == 3 && s[1] >= 2 -> "Фулл-хаус"
        s[0] == 3 -> "Сет"
        s[0] == 2 && s[1] == 2 -> "Две пары"
        s[0] == 2 -> "Пара"
        else -> "Старшая карта"
    }

    fun stateFor(h: SPokerHand, viewer: SUser): String {
        val turn = if (h.finished || me(h).folded || me(h).allIn) null else me(h).userId
        // Once the hand is finished, every seat's hole cards are sent to every viewer, folded
        // seats included. In hold'em, folded cards stay hidden.
        val s = PokerLiveState(
            table_id = h.table.id, blind = h.table.blind, phase = h.phase, pot = h.players.sumOf { it.contributed },
            current_bet = h.currentBet, min_raise = h.table.blind, dealer_idx = h.dealerIdx, turn_idx = 0, turn_user_id = turn,
            turn_deadline = if (turn != null) h.deadline else null, finished = h.finished, winner_ids = h.winners, win_per = h.winPer,
            community = h.community.toList(),
            pots = listOf(PokerLivePot(h.players.sumOf { it.contributed }, h.players.filter { !it.folded }.map { it.userId }, h.winners, h.winPer)),
            showdown = h.showdown,
            seats = h.players.map { p ->
                PokerLiveSeat(p.userId, p.name, p.bot, p.userId == viewer.id, p.stack, p.bet, p.contributed, p.folded, p.allIn, p.last,
                    if (p.userId == viewer.id || h.finished) p.hole.toList() else null)
            },
        )
        return (stubJson.encodeToJsonElement(PokerLiveState.serializer(), s) as JsonObject).let { o ->
            JsonObject(o + ("type" to JsonPrimitive("poker_state")))
        }.toString()
    }
}

fun errorMessage(detail: String) = buildJsonObject { put("type", "error"); put("detail", detail) }.toString()

/** The socket of a table game: auth, `state` on join and changes, chat, and the game's own messages. */
fun Route.tableSocket(db: StubDb, kind: String, onMessage: (LiveTable, SUser, JsonObject) -> Unit) {
    webSocket("/ws/$kind/{id}") {
        val id = call.parameters["id"]?.toIntOrNull()
        val token = call.request.queryParameters["token"]
        val user = db.tx { token?.let { db.userByToken(it) } }
        if (id == null || user == null) { send(Frame.Text(errorMessage("Not authenticated"))); return@webSocket }
        val table = db.tx { db.live(id, kind) }
        val conn = SConn(user, this)
        table.conns += conn
        db.tx { table.broadcast { table.stateMessage() } }
        try {
            incoming.consumeEach { frame ->
                val msg = (frame as? Frame.Text)?.readText()?.let { runCatching { stubJson.parseToJsonElement(it).jsonObject }.getOrNull() } ?: return@consumeEach
                when (msg["type"]?.jsonPrimitive?.content) {
                    "ping" -> send(Frame.Text("""{"type":"pong"}"""))
                    "chat" -> db.tx {
                        val text = msg["text"]?.jsonPrimitive?.content?.trim().orEmpty()
                        if (text.isNotEmpty()) { table.chat += Triple(user, text, now()); table.broadcast { table.stateMessage() } }
                    }
                    else -> try { db.tx { onMessage(table, user, msg) } } catch (e: Fail) { send(Frame.Text(errorMessage(e.detail))) }
                }
            }
        } finally {
            table.conns -= conn
            db.tx { table.broadcast { table.stateMessage() } }
        }
    }
}

fun Route.pokerRoutes(db: StubDb) {
    val poker = db.poker
    get("/api/poker/tables") { call.me(db); call.respond(db.tx { poker.tables.map { poker.tableOut(it) } }) }
    post("/api/poker/tables/{id}/play") {
        val me = call.me(db)
        val body = call.receive<PokerPlay>()
        call.respond(db.tx { poker.buyIn(me, call.intParam(), body.bet) })
    }
    get("/api/poker/me/history") { val me = call.me(db); call.respond(db.tx { poker.history.filter { it.user_id == me.id }.sortedByDescending { it.id } }) }
    tableSocket(db, "poker") { table, user, msg ->
        val t = poker.table(table.id)
        when (val type = msg["type"]?.jsonPrimitive?.content) {
            "start" -> poker.start(user, t)
            else -> poker.act(user, t, type.orEmpty(), msg["amount"]?.jsonPrimitive?.doubleOrNull)
        }
        val h = poker.hands.getValue(t.id)
        table.gameActive = !h.finished
        table.broadcast { viewer -> poker.stateFor(h, viewer) }
        table.broadcast { table.stateMessage() }
    }
}
