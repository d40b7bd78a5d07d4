/*
 * STAND-IN (see StubServer.kt) for the durak game server, no more: tables (create, join with the
 * code or the password), the table socket (see tableSocket in StubPoker.kt), and on `start` a
 * 36-card game of the user against the table's bots by the ordinary rules: six cards each, a trump,
 * a throw must match a rank on the table, a beat must be a higher card of the suit or a trump, take
 * and bito, hands refilled from the deck; the last player holding cards loses. The user stakes the
 * bet (/api/durak/tables/{id}/play) and gets it back doubled unless the user is the one who loses.
 */
package stubs

import com.fenneria.data.CreateDurakTable
import com.fenneria.data.DurakHand
import com.fenneria.data.DurakJoin
import com.fenneria.data.DurakLivePlayer
import com.fenneria.data.DurakLiveState
import com.fenneria.data.DurakTable
import com.fenneria.data.DurakTablePair
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val durakRanks = listOf("6", "7", "8", "9", "10", "J", "Q", "K", "A")

fun durakRank(card: String) = durakRanks.indexOf(card.dropLast(1))
fun durakSuit(card: String) = card.takeLast(1)

class SDurakPlayer(val userId: Int, val name: String, val bot: Boolean) {
    val hand = mutableListOf<String>()
    var out = false
}

class SDurakGame(val tableId: Int, val bet: Double, val players: List<SDurakPlayer>, val deck: ArrayDeque<String>, val trumpCard: String) {
    val trump = durakSuit(trumpCard)
    /** attack → defense (null while unbeaten). */
    val table = mutableListOf<Pair<String, String?>>()
    var attacker = 0
    var defender = 1
    var round = 1
    var finished = false
    var loserId: Int? = null
}

class DurakStore(private val db: StubDb) {
    val tables = mutableListOf<DurakTable>()
    private val passwords = mutableMapOf<Int, String>()
    /** Users who joined a table, and those who staked the bet. */
    val members = mutableSetOf<Pair<Int, Int>>()
    val stakes = mutableSetOf<Pair<Int, Int>>()
    val games = mutableMapOf<Int, SDurakGame>()
    val history = mutableListOf<DurakHand>()

    fun table(id: Int) = tables.firstOrNull { it.id == id } ?: fail("Стол не найден", HttpStatusCode.NotFound)

    fun create(u: SUser, body: CreateDurakTable): DurakTable {
        if (body.name.isBlank()) fail("Введите название")
        if (body.bet <= 0) fail("Ставка должна быть больше нуля")
        if (body.bots_count < 1 || body.bots_count >= body.seats_total) fail("Ботов от 1 до ${body.seats_total - 1}")
        val code = if (body.is_private) (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random(db.casino.random) }.joinToString("") else null
        val t = DurakTable(db.newId(), body.name.trim(), null, body.bet, body.seats_total, body.bots_count, body.is_private, code, u.id,
            true, !body.password.isNullOrBlank(), now())
        body.password?.takeIf { it.isNotBlank() }?.let { passwords[t.id] = it }
        tables += t
        return t
    }

    fun out(t: DurakTable, me: SUser) = t.copy(
        join_code = if (t.creator_id == me.id) t.join_code else null,
        online = db.live(t.id, "durak").conns.map { it.user.id }.distinct().size,
        seats_taken = members.count { it.first == t.id } + t.bots_count,
    )

    fun join(u: SUser, id: Int, body: DurakJoin?): DurakTable {
        val t = table(id)
        if ((id to u.id) !in members) {
            if (t.is_private && body?.join_code?.trim()?.uppercase() != t.join_code) fail("Неверный код стола", HttpStatusCode.Forbidden)
            passwords[id]?.let { if (body?.password != it) fail("Неверный пароль", HttpStatusCode.Forbidden) }
            if (members.count { it.first == id } + t.bots_count >= t.seats_total) fail("Свободных мест нет")
            members += id to u.id
        }
        return out(t, u)
    }

    fun stake(u: SUser, id: Int): DurakHand {
        val t = table(id)
        if ((id to u.id) !in members) fail("Сначала войдите за стол", HttpStatusCode.Forbidden)
        if ((id to u.id) in stakes) fail("Ставка уже сделана")
        if (u.balance < t.bet) fail("Недостаточно средств")
        u.balance -= t.bet
        db.log(u, -t.bet, "durak", "Ставка: ${t.name}")
        stakes += id to u.id
        return DurakHand(db.newId(), id, u.id, t.bet, 0.0, false, created_at = now())
    }

    fun start(u: SUser, t: DurakTable) {
        if ((t.id to u.id) !in stakes) fail("Сначала сделайте ставку")
        if (games[t.id]?.finished == false) fail("Игра уже идёт")
        val deck = ArrayDeque(listOf("♠", "♥", "♦", "♣").flatMap { s -> durakRanks.map { it + s } }.shuffled(db.casino.random))
        val players = listOf(SDurakPlayer(u.id, u.username, false)) + (1..t.bots_count).map { SDurakPlayer(-it, "Бот $it", true) }
        val trumpCard = deck.last()
        val g = SDurakGame(t.id, t.bet, players, deck, trumpCard)
        repeat(6) { players.forEach { p -> p.hand += deck.removeFirst() } }
        games[t.id] = g
    }

    private fun beats(g: SDurakGame, attack: String, defense: String) =
        (durakSuit(defense) == durakSuit(attack) && durakRank(defense) > durakRank(attack)) ||
            (durakSuit(defense) == g.trump && durakSuit(attack) != g.trump)

    private fun ranksOnTable(g: SDurakGame) = g.table.flatMap { listOfNotNull(it.first, it.second) }.map { durakRank(it) }.toSet()

    private fun canThrow(g: SDurakGame, card: String): Boolean {
        val defender = g.players[g.defender]
        val unbeaten = g.table.count { it.second == null }
        return g.table.size < 6 && unbeaten < defender.hand.size && (g.table.isEmpty() || durakRank(card) in ranksOnTable(g))
    }

    fun act(u: SUser, tableId: Int, msg: JsonObject) {
        val g = games[tableId]?.takeIf { !it.finished } ?: fail("Игра не идёт")
        val p = g.players.firstOrNull { it.userId == u.id } ?: fail("Вы не в игре")
        val idx = g.players.indexOf(p)
        when (msg["type"]?.jsonPrimitive?.content) {
            "durak.throw" -> {
                val card = msg["card"]?.jsonPrimitive?.content ?: fail("Нет карты")
                if (idx == g.defender) fail("Вы отбиваетесь")
                if (card !in p.hand) fail("Такой карты нет")
                if (!canThrow(g, card)) fail("Эту карту подкинуть нельзя")
                p.hand -= card; g.table += card to null
            }
            "durak.beat" -> {
                if (idx != g.defender) fail("Сейчас не вы отбиваетесь")
                val attack = msg["attack"]?.jsonPrimitive?.content ?: fail("Нет карты")
                val defense = msg["defense"]?.jsonPrimitive?.content ?: fail("Нет карты")
                val at = g.table.indexOfFirst { it.first == attack && it.second == null }
                if (at < 0 || defense !in p.hand) fail("Такой карты нет")
                if (!beats(g, attack, defense)) fail("Этой картой не побить $attack")
                p.hand -= defense; g.table[at] = attack to defense
            }
            "durak.take" -> { if (idx != g.defender || g.table.isEmpty()) fail("Брать нечего"); take(g) }
            "durak.pass" -> {
                if (idx != g.attacker) fail("Сейчас не вы ходите")
                if (g.table.isEmpty() || g.table.any { it.second == null }) fail("Сначала отбейтесь")
                bito(g)
            }
            else -> fail("Неизвестное действие")
        }
        bots(g)
        checkEnd(g)
    }

    private fun take(g: SDurakGame) {
        g.players[g.defender].hand += g.table.flatMap { listOfNotNull(it.first, it.second) }
        g.table.clear()
        refill(g)
        // After taking, the defender skips the attack: the next player attacks.
        g.attacker = next(g, g.defender)
        g.defender = next(g, g.attacker)
        g.round++
    }

    private fun bito(g: SDurakGame) {
        g.table.clear()
        refill(g)
        g.attacker = if (g.players[g.defender].out) next(g, g.defender) else g.defender
        g.defender = next(g, g.attacker)
        g.round++
    }

    private fun next(g: SDurakGame, from: Int): Int {
        var i = from
        repeat(g.players.size) { i = (i + 1) % g.players.size; if (!g.players[i].out) return i }
        return from
    }

    private fun refill(g: SDurakGame) {
        (listOf(g.attacker) + g.players.indices.filter { it != g.attacker }).forEach { i ->
            val p = g.players[i]
            while (p.hand.size < 6 && g.deck.isNotEmpty()) p.hand += g.deck.removeFirst()
        }
        g.players.forEach { if (it.hand.isEmpty() && g.deck.isEmpty()) it.out = true }
    }

    /** Bots answer until it is the user's move: beat with the lowest card that can, else take; attack low; add or bito. */
    private fun bots(g: SDurakGame) {
        repeat(100) {
            if (checkEnd(g)) return
            val defender = g.players[g.defender]
            val attacker = g.players[g.attacker]
            val open = g.table.firstOrNull { it.second == null }
            when {
                open != null && defender.bot -> {
                    val card = defender.hand.filter { beats(g, open.first, it) }.minByOrNull { durakRank(it) + if (durakSuit(it) == g.trump) 100 else 0 }
                    if (card == null) take(g) else { defender.hand -= card; g.table[g.table.indexOf(open)] = open.first to card }
                }
                open == null && attacker.bot -> {
                    val card = attacker.hand.filter { canThrow(g, it) }.minByOrNull { durakRank(it) + if (durakSuit(it) == g.trump) 100 else 0 }
                    if (card != null && (g.table.isEmpty() || durakSuit(card) != g.trump)) { attacker.hand -= card; g.table += card to null }
                    else if (g.table.isNotEmpty()) bito(g) else return
                }
                else -> return
            }
        }
    }

    /** With the deck gone, players without cards are out; the last one holding cards loses. */
    private fun checkEnd(g: SDurakGame): Boolean {
        if (g.finished) return true
        val open = g.table.any { it.second == null }
        // A defender with no cards still has to answer the open attacks (by taking).
        if (g.deck.isEmpty()) g.players.forEachIndexed { i, p -> if (p.hand.isEmpty() && !(i == g.defender && open)) p.out = true }
        val left = g.players.filter { !it.out }
        if (left.size > 1) return false
        g.finished = true
        g.loserId = left.singleOrNull()?.userId
        g.table.clear()
        val me = g.players.first { !it.bot }
        val u = db.users.first { it.id == me.userId }
        val won = g.loserId != u.id
        val win = if (won) g.bet * 2 else 0.0
        u.balance += win
        if (won) db.log(u, win, "durak", "Дурак: выигрыш")
        db.rounds += SRound(db.newId(), u.id, "durak_table", g.bet, win, false)
        history += DurakHand(db.newId(), g.tableId, u.id, g.bet, win, won, trump = g.trump, created_at = now())
        stakes.remove(g.tableId to u.id)
        return true
    }

    fun stateFor(g: SDurakGame, viewer: SUser): String {
        val open = g.table.any { it.second == null }
        val turn = if (g.finished) null else g.players[if (open) g.defender else g.attacker].userId
        val s = DurakLiveState(
            table_id = g.tableId, bet = g.bet, trump = g.trump, trump_card = g.trumpCard, deck_left = g.deck.size,
            table = g.table.map { DurakTablePair(it.first, it.second) }, attacker_id = g.players[g.attacker].userId,
            defender_id = g.players[g.defender].userId, turn_user_id = turn,
            turn_deadline = turn?.let { java.time.Instant.now().epochSecond + 20.0 }, round = g.round, finished = g.finished,
            loser_id = g.loserId,
            players = g.players.map { p -> DurakLivePlayer(p.userId, p.name, p.bot, p.userId == viewer.id, p.out, p.hand.size, if (p.userId == viewer.id) p.hand.toList() else null) },
        )
        return (stubJson.encodeToJsonElement(DurakLiveState.serializer(), s) as JsonObject).let { JsonObject(it + ("type" to JsonPrimitive("durak_state"))) }.toString()
    }
}

fun Route.durakRoutes(db: StubDb) {
    val durak = db.durak
    get("/api/durak/tables") { val me = call.me(db); call.respond(db.tx { durak.tables.map { durak.out(it, me) } }) }
    post("/api/durak/tables") { val me = call.me(db); val body = call.receive<CreateDurakTable>(); call.respond(db.tx { durak.out(durak.create(me, body), me) }) }
    post("/api/durak/tables/{id}/join") {
        val me = call.me(db)
        val body = runCatching { call.receive<DurakJoin>() }.getOrNull()
        call.respond(db.tx { durak.join(me, call.intParam(), body) })
    }
    post("/api/durak/tables/{id}/play") { val me = call.me(db); call.respond(db.tx { durak.stake(me, call.intParam()) }) }
    get("/api/durak/me/history") { val me = call.me(db); call.respond(db.tx { durak.history.filter { it.user_id == me.id }.sortedByDescending { it.id } }) }
    tableSocket(db, "durak") { table, user, msg ->
        val t = durak.table(table.id)
        if (msg["type"]?.jsonPrimitive?.content == "start") durak.start(user, t) else durak.act(user, t.id, msg)
        val g = durak.games.getValue(t.id)
        table.gameActive = !g.finished
        table.broadcast { viewer -> durak.stateFor(g, viewer) }
        table.broadcast { table.stateMessage() }
    }
}
