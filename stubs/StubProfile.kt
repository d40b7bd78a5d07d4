/*
 * STAND-IN (see StubServer.kt): the profile's extras: casino stats from the user's rounds,
 * referrals (users registered with the user's code), and purchase claims with counts per type.
 */
package stubs

import com.fenneria.data.ClaimCounts
import com.fenneria.data.CreateClaim
import com.fenneria.data.PurchaseClaim
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class ClaimStore(private val db: StubDb) {
    val claims = mutableListOf<PurchaseClaim>()

    fun create(u: SUser, body: CreateClaim): PurchaseClaim {
        if (body.claim_type !in setOf("purchase", "not_found", "late_pickup")) fail("Неизвестный тип заявки")
        if (body.amount <= 0) fail("Укажите сумму")
        if (body.description.isBlank()) fail("Опишите покупку")
        return PurchaseClaim(db.newId(), u.id, body.claim_type, "pending", body.amount, body.description, body.proof_url, created_at = now())
            .also { claims += it }
    }

    fun counts(userId: Int) = claims.filter { it.user_id == userId }.let { mine ->
        ClaimCounts(mine.count { it.claim_type == "purchase" }, mine.count { it.claim_type == "not_found" }, mine.count { it.claim_type == "late_pickup" })
    }
}

fun Route.profileRoutes(db: StubDb) {
    get("/api/users/me/casino-stats") { val me = call.me(db); call.respond(db.tx { db.casinoStats(me) }) }
    get("/api/users/me/referrals") {
        val me = call.me(db)
        call.respond(db.tx { db.users.filter { it.invitedBy == me.id }.map { db.short(it) } })
    }
    get("/api/claims/my") { val me = call.me(db); call.respond(db.tx { db.claims.claims.filter { it.user_id == me.id }.sortedByDescending { it.id } }) }
    get("/api/claims/counts/my") { val me = call.me(db); call.respond(db.tx { db.claims.counts(me.id) }) }
    get("/api/claims/counts/{userId}") { call.me(db); call.respond(db.tx { db.claims.counts(call.intParam("userId")) }) }
    post("/api/claims/") {
        val me = call.me(db)
        val body = call.receive<CreateClaim>()
        call.respond(db.tx { db.claims.create(me, body) })
    }
}
