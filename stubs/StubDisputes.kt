/*
 * STAND-IN (see StubServer.kt): uploads kept in memory and served back by URL, and disputes on
 * orders with their chat. Staff replies and resolutions are made on this data (tests, the start).
 */
package stubs

import com.fenneria.data.DisputeCounts
import com.fenneria.data.DisputeMessageIn
import com.fenneria.data.DisputeMessageOut
import com.fenneria.data.DisputeOut
import com.fenneria.data.DisputeReason
import com.fenneria.data.DisputeStashOut
import com.fenneria.data.OpenDisputeIn
import com.fenneria.data.UploadResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray

class SUpload(val bytes: ByteArray, val mime: String)

class SDisputeMessage(val id: Int, val userId: Int?, val staff: Boolean, val text: String, val mediaUrl: String?,
                      val mediaType: String?, val createdAt: String = now())

class SDispute(val id: Int, val orderId: Int, val userId: Int, val reason: String, val description: String,
               val createdAt: String = now()) {
    var status = "open"
    var resolution = ""
    var closedAt: String? = null
    val messages = mutableListOf<SDisputeMessage>()
    /** Staff messages the user hasn't opened yet. */
    var unread = 0
}

class DisputeStore(private val db: StubDb) {
    val uploads = mutableMapOf<String, SUpload>()
    val reasons = listOf(
        DisputeReason("not_found", "Не нашёл клад"), DisputeReason("quality", "Проблема с качеством"),
        DisputeReason("quantity", "Не тот вес или количество"), DisputeReason("other", "Другое"),
    )
    val disputes = mutableListOf<SDispute>()

    fun upload(bytes: ByteArray, mime: String): UploadResponse {
        val ext = mime.substringAfter('/').substringBefore(';').ifBlank { "bin" }
        val name = "${db.newId()}.$ext"
        uploads[name] = SUpload(bytes, mime)
        return UploadResponse("/uploads/$name", if (mime.startsWith("video")) "video" else "image")
    }

    fun dispute(id: Int, me: SUser) = disputes.firstOrNull { it.id == id && it.userId == me.id }
        ?: fail("Спор не найден", HttpStatusCode.NotFound)

    fun forOrder(orderId: Int) = disputes.firstOrNull { it.orderId == orderId }

    fun out(d: SDispute): DisputeOut {
        val o = db.shop.orders.first { it.id == d.orderId }
        val district = db.shop.district(o.stash.districtId)
        return DisputeOut(
            id = d.id, order_id = o.id, order_code = o.code, product_name = db.shop.product(o.productId).name,
            amount = o.amount, reason = d.reason, reason_label = reasons.firstOrNull { it.key == d.reason }?.label ?: d.reason,
            description = d.description, status = d.status, resolution = d.resolution, created_at = d.createdAt,
            last_message_at = d.messages.lastOrNull()?.createdAt, closed_at = d.closedAt, unread = d.unread,
            stash = DisputeStashOut(o.stash.id, db.shop.city(district.cityId).name, district.name, o.stash.address, o.stash.status),
            messages = d.messages.map { m ->
                val u = m.userId?.let { id -> db.users.first { it.id == id } }
                DisputeMessageOut(m.id, m.userId, u?.username, u?.avatarUrl, m.text, m.mediaUrl, m.mediaType, m.staff, m.createdAt)
            },
        )
    }

    fun open(me: SUser, body: OpenDisputeIn): SDispute {
        val order = db.shop.orders.firstOrNull { it.id == body.order_id && it.userId == me.id } ?: fail("Заказ не найден", HttpStatusCode.NotFound)
        if (forOrder(order.id) != null) fail("По этому заказу спор уже открыт")
        if (reasons.none { it.key == body.reason }) fail("Неизвестная причина")
        val d = SDispute(db.newId(), order.id, me.id, body.reason, body.text)
        if (body.media_url != null) d.messages += SDisputeMessage(db.newId(), me.id, false, "", body.media_url, body.media_type)
        disputes += d
        return d
    }

    fun post(d: SDispute, user: SUser?, staff: Boolean, body: DisputeMessageIn) {
        if (d.status == "resolved" || d.status == "rejected") fail("Спор закрыт")
        if (body.text.isBlank() && body.media_url == null) fail("Пустое сообщение")
        d.messages += SDisputeMessage(db.newId(), user?.id, staff, body.text, body.media_url, body.media_type)
        if (staff) { d.unread++; d.status = "in_review" }
    }

    fun staffReply(d: SDispute, text: String) = post(d, null, true, DisputeMessageIn(text))

    fun resolve(d: SDispute, resolution: String) { d.status = "resolved"; d.resolution = resolution; d.closedAt = now() }
}

fun Route.disputeRoutes(db: StubDb) {
    val ds = db.disputes
    suspend fun io.ktor.server.application.ApplicationCall.uploadFile(): UploadResponse {
        me(db)
        var file: Pair<ByteArray, String>? = null
        receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem) file = part.provider().toByteArray() to (part.contentType?.toString() ?: "application/octet-stream")
            part.dispose()
        }
        val (bytes, mime) = file ?: fail("Нет файла")
        return db.tx { ds.upload(bytes, mime) }
    }
    post("/api/uploads/chat") { call.respond(call.uploadFile()) }
    post("/api/uploads/avatar") { call.respond(call.uploadFile()) }
    get("/uploads/{name}") {
        val u = db.tx { ds.uploads[call.parameters["name"]] } ?: fail("Нет файла", HttpStatusCode.NotFound)
        call.respondBytes(u.bytes, ContentType.parse(u.mime))
    }

    delete("/api/orders/{id}") {
        val me = call.me(db)
        db.tx {
            val o = db.shop.orders.firstOrNull { it.id == call.intParam() && it.userId == me.id && !it.hidden } ?: fail("Заказ не найден", HttpStatusCode.NotFound)
            // The buyer's list drops it; the order itself stays for support.
            o.hidden = true
        }
        call.respond(mapOf("ok" to true))
    }

    get("/api/disputes/reasons") { call.respond(ds.reasons) }
    get("/api/disputes/my") { val me = call.me(db); call.respond(db.tx { ds.disputes.filter { it.userId == me.id }.map { ds.out(it) } }) }
    get("/api/disputes/counts/my") {
        val me = call.me(db)
        call.respond(db.tx {
            val mine = ds.disputes.filter { it.userId == me.id }
            DisputeCounts(open = mine.count { it.status == "open" || it.status == "in_review" }, unread = mine.sumOf { it.unread })
        })
    }
    post("/api/disputes/") {
        val me = call.me(db)
        val body = call.receive<OpenDisputeIn>()
        call.respond(db.tx { ds.out(ds.open(me, body)) })
    }
    get("/api/disputes/{id}") {
        val me = call.me(db)
        call.respond(db.tx { ds.dispute(call.intParam(), me).also { it.unread = 0 }.let { ds.out(it) } })
    }
    post("/api/disputes/{id}/messages") {
        val me = call.me(db)
        val body = call.receive<DisputeMessageIn>()
        call.respond(db.tx {
            val d = ds.dispute(call.intParam(), me)
            ds.post(d, me, false, body)
            ds.out(d).messages.last()
        })
    }
}
