/*
 * STAND-IN (see StubServer.kt): the shop's data. Cities with districts, products with variants,
 * and stashes: one stash is one unit of a variant laid in a district by a worker; free stashes are
 * the stock. Workers' stats are counted from their stashes and payouts.
 */
package stubs

import com.fenneria.data.WorkerDistrict
import com.fenneria.data.WorkerPayout
import com.fenneria.data.WorkerStash
import com.fenneria.data.WorkerStats
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SDistrict(val id: Int, val cityId: Int, val name: String)
class SCity(val id: Int, val name: String, val districts: List<SDistrict>)
class SVariant(val id: Int, val label: String, val weightG: Double?, val price: Double)
class SProduct(val id: Int, val name: String, val description: String, val images: List<String>,
               val variants: List<SVariant>, val operators: List<Pair<String, String>>, val telegramUrl: String?,
               val createdAt: String = now()) {
    val likes = mutableSetOf<Int>()
}

class SStash(val id: Int, val workerId: Int?, val productId: Int, val variantId: Int, val districtId: Int,
             val address: String, val description: String, val images: List<String>, var status: String = "free",
             val createdAt: String = now())

class SPayout(val id: Int, val workerId: Int, val amount: Double, val comment: String, val createdAt: String = now())

class ShopStore(private val db: StubDb, seed: JsonObject) {
    val cities = seed["cities"]!!.jsonArray.map { el ->
        val o = el.jsonObject
        val cityId = db.newId()
        SCity(cityId, o["name"]!!.jsonPrimitive.content,
            o["districts"]!!.jsonArray.map { SDistrict(db.newId(), cityId, it.jsonPrimitive.content) })
    }
    val districts get() = cities.flatMap { it.districts }

    val products = seed["products"]!!.jsonArray.map { el ->
        val o = el.jsonObject
        SProduct(db.newId(), o["name"]!!.jsonPrimitive.content, o["description"]!!.jsonPrimitive.content,
            o["images"]!!.jsonArray.map { it.jsonPrimitive.content },
            o["variants"]!!.jsonArray.map { v ->
                val vo = v.jsonObject
                SVariant(db.newId(), vo["label"]!!.jsonPrimitive.content, vo["weight_g"]?.jsonPrimitive?.doubleOrNull, vo["price"]!!.jsonPrimitive.double)
            },
            o["operators"]?.jsonArray?.map { op -> op.jsonObject.let { it["label"]!!.jsonPrimitive.content to it["url"]!!.jsonPrimitive.content } }.orEmpty(),
            o["telegram_url"]?.jsonPrimitive?.content)
    }.toMutableList()

    val stashes = mutableListOf<SStash>()
    val payouts = mutableListOf<SPayout>()

    init {
        seed["stashes"]!!.jsonArray.forEach { el ->
            val o = el.jsonObject
            val p = products.first { it.name == o["product"]!!.jsonPrimitive.content }
            val v = p.variants.first { it.label == o["variant"]!!.jsonPrimitive.content }
            val d = districts.first { it.name == o["district"]!!.jsonPrimitive.content }
            val worker = o["worker"]?.jsonPrimitive?.content?.let { db.user(it).id }
            repeat(o["count"]?.jsonPrimitive?.intOrNull ?: 1) {
                stashes += SStash(db.newId(), worker, p.id, v.id, d.id, o["address"]!!.jsonPrimitive.content,
                    o["description"]!!.jsonPrimitive.content, listOf("/media/stash-${d.id}.png"),
                    o["status"]?.jsonPrimitive?.content ?: "free")
            }
        }
        seed["payouts"]!!.jsonArray.forEach { el ->
            val o = el.jsonObject
            payouts += SPayout(db.newId(), db.user(o["worker"]!!.jsonPrimitive.content).id,
                o["amount"]!!.jsonPrimitive.double, o["comment"]!!.jsonPrimitive.content)
        }
    }

    fun product(id: Int) = products.firstOrNull { it.id == id } ?: fail("Товар не найден", HttpStatusCode.NotFound)
    fun district(id: Int) = districts.first { it.id == id }
    fun city(id: Int) = cities.first { it.id == id }

    /** A worker's stats: counts by stash status, pay per delivered stash, fines per lost one, payouts. */
    fun workerStats(u: SUser): WorkerStats {
        if (!u.isWorker) fail("Только для курьеров", HttpStatusCode.Forbidden)
        val mine = stashes.filter { it.workerId == u.id }
        fun count(status: String) = mine.count { it.status == status }
        val payable = count("issued") + count("found")
        val earned = payable * u.stashRate
        val fines = count("lost") * u.fineRate
        val paid = payouts.filter { it.workerId == u.id }.sumOf { it.amount }
        return WorkerStats(
            id = u.id, username = u.username, avatar_url = u.avatarUrl, stash_rate = u.stashRate, fine_rate = u.fineRate,
            laid = mine.size, free = count("free"), issued = count("issued"), found = count("found"), lost = count("lost"),
            removed = count("removed"), payable_stashes = payable, earned = earned, fines = fines, paid = paid,
            balance = earned - fines - paid,
            payouts = payouts.filter { it.workerId == u.id }.map { WorkerPayout(it.id, it.amount, it.comment, it.createdAt) },
            top_districts = mine.groupBy { it.districtId }.map { (d, l) -> WorkerDistrict(district(d).name, city(district(d).cityId).name, l.size) }
                .sortedByDescending { it.count },
            recent = mine.sortedByDescending { it.id }.take(10).map { s ->
                val p = product(s.productId)
                WorkerStash(s.id, p.name, p.variants.first { it.id == s.variantId }.label, city(district(s.districtId).cityId).name,
                    district(s.districtId).name, s.status, s.createdAt)
            },
        )
    }
}

fun Route.workerRoutes(db: StubDb) {
    get("/api/workers/me") { val me = call.me(db); call.respond(db.tx { db.shop.workerStats(me) }) }
}
