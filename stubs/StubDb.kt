/*
 * STAND-IN data of the server stand-in (see StubServer.kt): everything lives in memory, loaded
 * from stubs/seed.json. Tests change it directly (the operator's side) through these members.
 */
package stubs

import com.fenneria.data.CasinoStats
import com.fenneria.data.CurrencyRate
import com.fenneria.data.RankLevel
import com.fenneria.data.UserRank
import com.fenneria.data.TopupRequest
import com.fenneria.data.Transaction
import com.fenneria.data.UserShort
import com.fenneria.data.User
import io.ktor.http.HttpStatusCode
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SUser(
    val id: Int,
    val username: String,
    val salt: ByteArray,
    val hash: String,
    var role: String = "user",
    var balance: Double = 0.0,
    var chipBalance: Double = 0.0,
    var isWorker: Boolean = false,
    val refCode: String,
    val invitedBy: Int? = null,
    val createdAt: String = now(),
) {
    var bio: String? = null
    var avatarUrl: String? = null
    var bannerUrl: String? = null
    var stashRate = 0.0
    var fineRate = 0.0
    /** Turnover: what the user spent on goods and bets; ranks follow it. */
    var xp = 0.0
    /** When the user last made an authenticated request (online while recent). */
    var lastSeen: Instant? = null
}

/** One casino round of a user, in money or in chips. */
class SRound(val id: Int, val userId: Int, val game: String, val bet: Double, val win: Double, val chips: Boolean, val createdAt: String = now())

fun now(): String = Instant.now().toString()

class StubDb(seed: JsonObject) {
    var baseUrl = ""
    private val random = SecureRandom()
    private var nextId = 1
    fun newId() = nextId++

    val users = mutableListOf<SUser>()
    private val tokens = mutableMapOf<String, Int>()
    val inviteCodes = seed["invite_codes"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableSet()
    val settings = LinkedHashMap<String, String>().apply {
        seed["settings"]!!.jsonObject.forEach { (k, v) -> put(k, v.jsonPrimitive.content) }
    }
    val rates = stubJson.decodeFromJsonElement(ListSerializer(CurrencyRate.serializer()), seed["rates"]!!).toMutableList()
    val ranks = seed["ranks"]!!.jsonArray.mapIndexed { i, el ->
        val o = el.jsonObject
        RankLevel(newId(), o["name"]!!.jsonPrimitive.content, o["min_xp"]!!.jsonPrimitive.content.toDouble(),
            icon = o["icon"]!!.jsonPrimitive.content, color = o["color"]!!.jsonPrimitive.content, order = i + 1, is_active = true,
            unlocks = o["unlocks"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty())
    }
    val rounds = mutableListOf<SRound>()
    val topups = mutableListOf<TopupRequest>()
    val transactions = mutableListOf<Pair<Int, Transaction>>()
    val news: NewsStore
    val shop: ShopStore
    val disputes = DisputeStore(this)
    val chat: ChatStore
    val balance: BalanceStore
    val claims = ClaimStore(this)
    val casino: CasinoStore
    val poker: PokerStore
    val durak = DurakStore(this)
    private val liveTables = mutableMapOf<Pair<String, Int>, LiveTable>()
    fun live(id: Int, kind: String) = liveTables.getOrPut(kind to id) { LiveTable(kind, id) }

    init {
        seed["users"]!!.jsonArray.forEach { el ->
            val o = el.jsonObject
            val u = addUser(o["username"]!!.jsonPrimitive.content, o["password"]!!.jsonPrimitive.content)
            o["role"]?.let { u.role = it.jsonPrimitive.content }
            o["balance"]?.let { u.balance = it.jsonPrimitive.content.toDouble() }
            o["chip_balance"]?.let { u.chipBalance = it.jsonPrimitive.content.toDouble() }
            o["is_worker"]?.let { u.isWorker = it.jsonPrimitive.content.toBoolean() }
            o["stash_rate"]?.let { u.stashRate = it.jsonPrimitive.content.toDouble() }
            o["fine_rate"]?.let { u.fineRate = it.jsonPrimitive.content.toDouble() }
            o["xp"]?.let { u.xp = it.jsonPrimitive.content.toDouble() }
        }
        news = NewsStore(this, seed)
        shop = ShopStore(this, seed)
        chat = ChatStore(this, seed)
        balance = BalanceStore(this, seed)
        casino = CasinoStore(this, seed)
        poker = PokerStore(this, seed)
    }

    /** One lock for all the data: request handlers and tests go through it. */
    fun <T> tx(block: () -> T): T = synchronized(this) { block() }

    private fun hash(password: String, salt: ByteArray): String {
        val spec = PBEKeySpec(password.toCharArray(), salt, 10_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            .joinToString("") { "%02x".format(it) }
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun addUser(username: String, password: String, invitedBy: Int? = null): SUser {
        val salt = ByteArray(16).also(random::nextBytes)
        val u = SUser(newId(), username, salt, hash(password, salt), invitedBy = invitedBy,
            refCode = randomHex(4).uppercase())
        users += u
        return u
    }

    fun issueToken(u: SUser): String = randomHex(24).also { tokens[it] = u.id }
    fun revokeTokens(u: SUser) { tokens.values.removeAll { it == u.id } }
    fun userByToken(token: String): SUser? = tokens[token]?.let { id -> users.firstOrNull { it.id == id } }
    fun user(username: String): SUser = users.first { it.username == username }

    fun register(username: String, password: String, inviteCode: String): Pair<SUser, String> {
        val name = username.trim()
        if (name.length < 3) fail("Имя пользователя: минимум 3 символа")
        if (password.length < 6) fail("Пароль: минимум 6 символов")
        if (users.any { it.username.equals(name, ignoreCase = true) }) fail("Имя пользователя занято")
        val code = inviteCode.trim().uppercase()
        // A seed invite code or another user's referral code lets one in.
        val inviter = users.firstOrNull { it.refCode == code }
        if (inviter == null && code !in inviteCodes) fail("Неверный инвайт-код")
        val u = addUser(name, password, inviter?.id)
        return u to issueToken(u)
    }

    fun login(username: String, password: String): Pair<SUser, String> {
        val u = users.firstOrNull { it.username.equals(username.trim(), ignoreCase = true) }
        if (u == null || hash(password, u.salt) != u.hash) fail("Неверный логин или пароль", HttpStatusCode.Unauthorized)
        return u to issueToken(u)
    }

    fun userOut(u: SUser) = User(
        id = u.id, username = u.username, role = u.role, balance = u.balance, chip_balance = u.chipBalance,
        is_worker = u.isWorker, avatar_url = u.avatarUrl, banner_url = u.bannerUrl, bio = u.bio,
        ref_code = u.refCode, xp = u.xp, created_at = u.createdAt,
    )

    fun short(u: SUser) = UserShort(u.id, u.username, u.avatarUrl, u.role)

    /** Records a balance operation of [u] (positive: credit, negative: charge). */
    fun log(u: SUser, amount: Double, kind: String, description: String) {
        transactions += u.id to Transaction(newId(), amount, kind, description, now())
    }

    /** 1 for the first rank, then one more for each rank whose threshold the user's turnover reached. */
    fun level(u: SUser) = ranks.count { it.min_xp <= u.xp }.coerceAtLeast(1)

    fun rankOf(u: SUser): UserRank {
        val lvl = level(u)
        val cur = ranks[lvl - 1]
        val next = ranks.getOrNull(lvl)
        val progress = if (next == null) 1.0 else ((u.xp - cur.min_xp) / (next.min_xp - cur.min_xp)).coerceIn(0.0, 1.0)
        return UserRank(cur.name, cur.icon, cur.color, lvl, u.xp, cur.min_xp, next?.min_xp, next?.name, progress, cur.unlocks)
    }

    fun casinoStats(u: SUser): CasinoStats {
        val mine = rounds.filter { it.userId == u.id }
        return CasinoStats(mine.size, mine.sumOf { it.bet }, mine.sumOf { it.win }, mine.sumOf { it.win - it.bet })
    }

    /** The user's requests, newest first (listing them expires the overdue ones). */
    fun topupsOf(u: SUser): List<TopupRequest> { balance.active(u); return topups.filter { it.user_id == u.id }.sortedByDescending { it.id } }
}
