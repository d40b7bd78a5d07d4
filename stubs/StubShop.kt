/*
 * STAND-IN (see StubServer.kt): the shop's data. Cities with districts, products with variants,
 * and stashes: one stash is one unit of a variant laid in a district by a worker; free stashes are
 * the stock; an order takes one. Workers' stats are counted from their stashes and payouts.
 */
package stubs

import com.fenneria.data.AckPurchaseRuleIn
import com.fenneria.data.City
import com.fenneria.data.CommentOut
import com.fenneria.data.CreateOrderIn
import com.fenneria.data.District
import com.fenneria.data.DistrictStock
import com.fenneria.data.OkResult
import com.fenneria.data.OperatorItem
import com.fenneria.data.Product
import com.fenneria.data.ProductVariant
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.data.PurchaseRule
import com.fenneria.data.SendComment
import com.fenneria.data.StashOut
import com.fenneria.data.WorkerDistrict
import com.fenneria.data.WorkerPayout
import com.fenneria.data.WorkerStash
import com.fenneria.data.WorkerStats
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.post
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

class SOrder(val id: Int, val userId: Int, val code: String, val productId: Int, val variantId: Int, val stash: SStash,
             val amount: Double, var status: String = "paid", val createdAt: String = now()) {
    var hidden = false
}

class SProductComment(val id: Int, val productId: Int, val userId: Int, val text: String, val createdAt: String = now())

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
    val orders = mutableListOf<SOrder>()
    val comments = mutableListOf<SProductComment>()
    val rules = seed["purchase_rules"]!!.jsonArray.map { el ->
        val o = el.jsonObject
        PurchaseRule(db.newId(), o["title"]!!.jsonPrimitive.content, o["text"]!!.jsonPrimitive.content, sort_order = o["sort_order"]?.jsonPrimitive?.intOrNull ?: 0)
    }
    /** (user id, rule id) pairs the users acknowledged. */
    val acks = mutableSetOf<Pair<Int, Int>>()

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

    private fun free(productId: Int, variantId: Int? = null) =
        stashes.filter { it.status == "free" && it.productId == productId && (variantId == null || it.variantId == variantId) }

    fun productOut(p: SProduct, me: SUser?): Product {
        val variants = p.variants.map { v ->
            val free = free(p.id, v.id)
            ProductVariant(v.id, v.label, v.weightG, v.price, price_usdt = v.price, stock = free.size,
                district_stock = free.groupBy { it.districtId }.map { (d, l) -> DistrictStock(d, l.size) })
        }
        val all = free(p.id)
        return Product(
            id = p.id, name = p.name, description = p.description, image_url = p.images.firstOrNull(), images = p.images,
            price = p.variants.minOf { it.price }, price_currency = "USDT", price_usdt = p.variants.minOf { it.price },
            variants = variants, stock = all.size, is_active = true,
            city_ids = all.map { district(it.districtId).cityId }.distinct(), district_ids = all.map { it.districtId }.distinct(),
            telegram_url = p.telegramUrl, operators = p.operators.map { OperatorItem(it.first, it.second) },
            created_at = p.createdAt, likes_count = p.likes.size, is_liked = me != null && me.id in p.likes,
            comments_count = comments.count { it.productId == p.id },
        )
    }

    fun commentOut(c: SProductComment) = CommentOut(c.id, db.short(db.users.first { it.id == c.userId }), c.text, false, c.createdAt)

    fun orderOut(o: SOrder): PurchaseOrderOut {
        val p = product(o.productId)
        val d = district(o.stash.districtId)
        return PurchaseOrderOut(
            id = o.id, code = o.code, product_id = p.id, product_name = p.name, product_image = p.images.firstOrNull(),
            product_images = p.images, product_description = p.description,
            variant_label = p.variants.first { it.id == o.variantId }.label, amount = o.amount, status = o.status,
            is_auto = true, created_at = o.createdAt,
            dispute_id = db.disputes.forOrder(o.id)?.id, dispute_status = db.disputes.forOrder(o.id)?.status,
            stash = StashOut(o.stash.id, city(d.cityId).name, d.name, o.stash.address, o.stash.description, o.stash.images),
        )
    }

    /** Takes a free stash of the variant in the district and charges the buyer. */
    fun createOrder(me: SUser, body: CreateOrderIn): SOrder {
        val p = product(body.product_id)
        val v = p.variants.firstOrNull { it.id == body.variant_id } ?: p.variants.singleOrNull() ?: fail("Выберите фасовку")
        val districtId = body.district_id ?: fail("Выберите район")
        val stash = free(p.id, v.id).firstOrNull { it.districtId == districtId } ?: fail("Нет в наличии в этом районе")
        when (body.pay_with) {
            "chips" -> {
                if (me.chipBalance < v.price) fail("Недостаточно жетонов")
                me.chipBalance -= v.price
            }
            else -> {
                if (me.balance < v.price) fail("Недостаточно средств на балансе")
                me.balance -= v.price
                db.log(me, -v.price, "purchase", "${p.name} ${v.label}")
                me.xp += v.price
            }
        }
        stash.status = "issued"
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        return SOrder(db.newId(), me.id, code, p.id, v.id, stash, v.price).also { orders += it }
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

fun Route.shopRoutes(db: StubDb) {
    val shop = db.shop
    get("/api/cities/") {
        call.respond(db.tx { shop.cities.map { c -> City(c.id, c.name, true, c.districts.map { District(it.id, it.name, true) }) } })
    }
    get("/api/products/") {
        val me = call.meOrNull(db)
        val cityId = call.request.queryParameters["city_id"]?.toIntOrNull()
        val districtId = call.request.queryParameters["district_id"]?.toIntOrNull()
        val q = call.request.queryParameters["q"]
        call.respond(db.tx {
            shop.products.map { shop.productOut(it, me) }.filter { p ->
                (cityId == null || cityId in p.city_ids) && (districtId == null || districtId in p.district_ids) &&
                    (q.isNullOrBlank() || p.name.contains(q, ignoreCase = true))
            }
        })
    }
    get("/api/products/{id}") { val me = call.meOrNull(db); call.respond(db.tx { shop.productOut(shop.product(call.intParam()), me) }) }
    post("/api/products/{id}/like") {
        val me = call.me(db)
        call.respond(db.tx { shop.product(call.intParam()).also { it.likes.toggle(me.id) }.let { shop.productOut(it, me) } })
    }
    get("/api/products/{id}/comments") {
        val id = call.intParam()
        call.respond(db.tx { shop.comments.filter { it.productId == id }.map { shop.commentOut(it) } })
    }
    post("/api/products/{id}/comments") {
        val me = call.me(db)
        val body = call.receive<SendComment>()
        if (body.text.isBlank()) fail("Пустой комментарий")
        call.respond(db.tx {
            val p = shop.product(call.intParam())
            SProductComment(db.newId(), p.id, me.id, body.text.trim()).also { shop.comments += it }.let { shop.commentOut(it) }
        })
    }
    get("/api/purchase-rules/") {
        val me = call.me(db)
        call.respond(db.tx { shop.rules.filter { (me.id to it.id) !in shop.acks }.sortedBy { it.sort_order } })
    }
    post("/api/purchase-rules/ack") {
        val me = call.me(db)
        val body = call.receive<AckPurchaseRuleIn>()
        db.tx { if (shop.rules.none { it.id == body.rule_id }) fail("Правило не найдено"); shop.acks += me.id to body.rule_id }
        call.respond(OkResult())
    }
    post("/api/orders/create") {
        val me = call.me(db)
        val body = call.receive<CreateOrderIn>()
        call.respond(db.tx { shop.orderOut(shop.createOrder(me, body)) })
    }
    get("/api/orders/my") {
        val me = call.me(db)
        call.respond(db.tx { shop.orders.filter { it.userId == me.id && !it.hidden }.sortedByDescending { it.id }.map { shop.orderOut(it) } })
    }
    get("/media/{name}") { call.respondBytes(placeholderPng(call.parameters["name"].orEmpty()), ContentType.Image.PNG) }
}

/** A small solid image whose colour follows its name, so different photos look different. */
fun placeholderPng(name: String): ByteArray {
    val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
    val rgb = (name.hashCode() and 0x7F7F7F) or 0x404040
    for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
    return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
}

fun Route.workerRoutes(db: StubDb) {
    get("/api/workers/me") { val me = call.me(db); call.respond(db.tx { db.shop.workerStats(me) }) }
}
