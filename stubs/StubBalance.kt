/*
 * STAND-IN (see StubServer.kt): payment cards, top-up requests (one active per user, cancel,
 * expiry; the operator approves them through approveTopup), promo codes with one use per user,
 * and the balance operations they log.
 */
package stubs

import com.fenneria.data.CreateTopup
import com.fenneria.data.PaymentCard
import com.fenneria.data.PromoRedeem
import com.fenneria.data.PromoResult
import com.fenneria.data.TopupRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BalanceStore(private val db: StubDb, seed: JsonObject) {
    val cards = stubJson.decodeFromJsonElement(ListSerializer(PaymentCard.serializer()), seed["payment_cards"]!!)
    /** Promo code → amount in USDT. */
    val promos = seed["promo_codes"]!!.jsonArray.associate { it.jsonObject["code"]!!.jsonPrimitive.content to it.jsonObject["amount"]!!.jsonPrimitive.double }
    val promoUses = mutableSetOf<Pair<Int, String>>()
    val topupLifetime: Duration = Duration.ofMinutes(30)

    /** Pending requests whose time ran out become expired. */
    private fun expire() {
        val now = Instant.now()
        db.topups.replaceAll { t ->
            if (t.status == "pending" && t.expires_at != null && Instant.parse(t.expires_at).isBefore(now)) t.copy(status = "expired") else t
        }
    }

    fun active(u: SUser) = expire().let { db.topups.firstOrNull { it.user_id == u.id && it.status == "pending" } }

    fun create(u: SUser, body: CreateTopup): TopupRequest {
        if (body.amount <= 0) fail("Введите сумму")
        if (active(u) != null) fail("У вас уже есть активная заявка")
        val card = cards.firstOrNull { it.is_active && it.currency == body.currency } ?: fail("Нет реквизитов для этого способа")
        // The request's amount is in USDT; the user pays the amount in the method's currency.
        val rate = db.rates.firstOrNull { it.code == body.currency }?.rate_rub ?: 1.0
        val t = TopupRequest(
            id = db.newId(), user_id = u.id, card_id = card.id, amount = body.amount * rate, display_amount = body.amount,
            display_currency = body.currency, expires_at = Instant.now().plus(topupLifetime).toString(), status = "pending",
            created_at = now(),
        )
        db.topups += t
        return t
    }

    fun cancel(u: SUser, id: Int) {
        val t = db.topups.firstOrNull { it.id == id && it.user_id == u.id } ?: fail("Заявка не найдена", HttpStatusCode.NotFound)
        if (t.status != "pending") fail("Заявка уже обработана")
        db.topups[db.topups.indexOf(t)] = t.copy(status = "cancelled", processed_at = now())
    }

    /** The operator's side: the payment arrived, the balance is credited. */
    fun approveTopup(id: Int) {
        val t = db.topups.first { it.id == id }
        db.topups[db.topups.indexOf(t)] = t.copy(status = "approved", processed_at = now())
        val u = db.users.first { it.id == t.user_id }
        u.balance += t.amount
        db.log(u, t.amount, "topup", "Пополнение #${t.id}")
    }

    fun redeem(u: SUser, code: String): PromoResult {
        val key = code.trim().uppercase()
        val amount = promos[key] ?: fail("Промокод не найден", HttpStatusCode.NotFound)
        if (!promoUses.add(u.id to key)) fail("Промокод уже использован")
        u.balance += amount
        db.log(u, amount, "promo", "Промокод $key")
        return PromoResult(true, amount, u.balance)
    }
}

fun Route.balanceRoutes(db: StubDb) {
    val b = db.balance
    get("/api/balance/cards") { call.me(db); call.respond(b.cards.filter { it.is_active }) }
    post("/api/balance/topup") {
        val me = call.me(db)
        val body = call.receive<CreateTopup>()
        call.respond(db.tx { b.create(me, body) })
    }
    get("/api/balance/topup/me/active") {
        val me = call.me(db)
        val t = db.tx { b.active(me) }
        if (t == null) call.respondText("null", ContentType.Application.Json) else call.respond(t)
    }
    post("/api/balance/topup/{id}/cancel") {
        val me = call.me(db)
        db.tx { b.cancel(me, call.intParam()) }
        call.respond(mapOf("ok" to true))
    }
    post("/api/promo/redeem") {
        val me = call.me(db)
        val body = call.receive<PromoRedeem>()
        call.respond(db.tx { b.redeem(me, body.code) })
    }
    get("/api/users/me/transactions") {
        val me = call.me(db)
        call.respond(db.tx { db.transactions.filter { it.first == me.id }.map { it.second }.sortedByDescending { it.id } })
    }
}
