/*
 * STAND-IN (see StubServer.kt): the chat (channels, replies, reactions per user, pinned messages,
 * stickers locked by level, the giveaway gate), public profiles, and support DMs between users
 * and staff with unread counts per side.
 */
package stubs

import com.fenneria.data.ChatMessage
import com.fenneria.data.ChatReactionIn
import com.fenneria.data.ChatReactionSummary
import com.fenneria.data.ChatReplyPreview
import com.fenneria.data.DirectConversation
import com.fenneria.data.DirectMessage
import com.fenneria.data.GiveawayInfo
import com.fenneria.data.MessageReactionsBatch
import com.fenneria.data.SendChat
import com.fenneria.data.Sticker
import com.fenneria.data.SupportSend
import com.fenneria.data.UserPublicCasinoStats
import com.fenneria.data.UserPublicProfile
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SChat(val id: Int, val channel: String, val userId: Int, val text: String, val mediaUrl: String?, val mediaType: String?,
            val replyToId: Int?, val createdAt: String = now()) {
    var pinned = false
    var deleted = false
    /** emoji → the users who reacted with it. */
    val reactions = LinkedHashMap<String, MutableSet<Int>>()
}

class SDirect(val id: Int, val userId: Int, val fromStaff: Int?, val text: String, val mediaUrl: String?, val mediaType: String?,
              val createdAt: String = now()) {
    var readAt: String? = null
}

class ChatStore(private val db: StubDb, seed: JsonObject) {
    val messages = mutableListOf<SChat>()
    val stickers = seed["stickers"]!!.jsonArray.map {
        val o = it.jsonObject
        Sticker(db.newId(), o["url"]!!.jsonPrimitive.content, min_level = o["min_level"]!!.jsonPrimitive.int)
    }
    val giveawayMinLevel = seed["giveaway_min_level"]!!.jsonPrimitive.int
    /** Support threads: every message belongs to one user's thread; staff messages name their author. */
    val directs = mutableListOf<SDirect>()

    fun isStaff(u: SUser) = u.role == "admin" || u.role == "moderator"

    fun out(m: SChat, me: SUser?): ChatMessage {
        val u = db.users.first { it.id == m.userId }
        val reply = m.replyToId?.let { rid -> messages.firstOrNull { it.id == rid } }
        return ChatMessage(
            id = m.id, user = db.short(u), text = if (m.deleted) "" else m.text, media_url = m.mediaUrl, media_type = m.mediaType,
            is_pinned = m.pinned, is_deleted = m.deleted, created_at = m.createdAt, reactions = reactionsOf(m, me),
            reply_to = reply?.let { ChatReplyPreview(it.id, db.users.first { u2 -> u2.id == it.userId }.username, it.text, it.mediaType) },
        )
    }

    fun reactionsOf(m: SChat, me: SUser?) =
        m.reactions.filterValues { it.isNotEmpty() }.map { (e, users) -> ChatReactionSummary(e, users.size, me != null && me.id in users) }

    fun post(me: SUser, channel: String, body: SendChat): SChat {
        if (channel == "giveaway" && db.level(me) < giveawayMinLevel) fail("Канал доступен с $giveawayMinLevel уровня", HttpStatusCode.Forbidden)
        if (body.text.isBlank() && body.media_url == null) fail("Пустое сообщение")
        if (body.media_type == "sticker") {
            val st = stickers.firstOrNull { body.media_url.orEmpty().endsWith(it.url) } ?: fail("Стикер не найден")
            if (db.level(me) < st.min_level) fail("Стикер доступен с ${st.min_level} уровня", HttpStatusCode.Forbidden)
        }
        return SChat(db.newId(), channel, me.id, body.text.trim(), body.media_url, body.media_type, body.reply_to_id).also { messages += it }
    }

    fun dmOut(d: SDirect): DirectMessage {
        val user = db.users.first { it.id == d.userId }
        val staff = d.fromStaff?.let { id -> db.users.first { it.id == id } } ?: db.users.first { isStaff(it) }
        val (from, to) = if (d.fromStaff != null) staff to user else user to staff
        return DirectMessage(d.id, db.short(from), db.short(to), d.text, d.mediaUrl, d.mediaType, d.readAt, d.createdAt)
    }

    /** The staff side answers [user]'s thread. */
    fun staffReply(staff: SUser, user: SUser, body: SupportSend): SDirect {
        if (body.text.isBlank() && body.media_url == null) fail("Пустое сообщение")
        return SDirect(db.newId(), user.id, staff.id, body.text.trim(), body.media_url, body.media_type).also { directs += it }
    }

    fun profile(u: SUser) = UserPublicProfile(
        id = u.id, username = u.username, avatar_url = u.avatarUrl, bio = u.bio, role = u.role, created_at = u.createdAt,
        last_seen_at = u.lastSeen?.toString() ?: u.createdAt, is_online = u.lastSeen?.isAfter(Instant.now().minusSeconds(300)) == true,
        referrals_count = db.users.count { it.invitedBy == u.id },
        casino_stats = db.casinoStats(u).let { UserPublicCasinoStats(it.rounds_total, it.bets_total, it.wins_total, it.profit) },
        rank = db.rankOf(u),
    )
}

fun Route.chatRoutes(db: StubDb) {
    val chat = db.chat
    fun ApplicationCall.channel() = request.queryParameters["channel"] ?: "general"
    get("/api/chat/messages") {
        val me = call.me(db)
        val after = call.request.queryParameters["after_id"]?.toIntOrNull()
        val channel = call.channel()
        call.respond(db.tx {
            val all = chat.messages.filter { it.channel == channel }
            (if (after != null) all.filter { it.id > after } else all.takeLast(50)).map { chat.out(it, me) }
        })
    }
    post("/api/chat/messages") {
        val me = call.me(db)
        val body = call.receive<SendChat>()
        call.respond(db.tx { chat.out(chat.post(me, call.channel(), body), me) })
    }
    get("/api/chat/pinned") { val me = call.me(db); call.respond(db.tx { chat.messages.filter { it.pinned && !it.deleted }.map { chat.out(it, me) } }) }
    get("/api/chat/reactions") {
        val me = call.me(db)
        val ids = call.request.queryParameters["message_ids"].orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
        call.respond(db.tx { chat.messages.filter { it.id in ids }.map { MessageReactionsBatch(it.id, chat.reactionsOf(it, me)) } })
    }
    post("/api/chat/messages/{id}/reactions") {
        val me = call.me(db)
        val body = call.receive<ChatReactionIn>()
        call.respond(db.tx {
            val m = chat.messages.firstOrNull { it.id == call.intParam() } ?: fail("Сообщение не найдено", HttpStatusCode.NotFound)
            m.reactions.getOrPut(body.emoji) { mutableSetOf() }.toggle(me.id)
            chat.out(m, me)
        })
    }
    get("/api/chat/giveaway-info") {
        val me = call.me(db)
        call.respond(db.tx { GiveawayInfo(chat.giveawayMinLevel, db.level(me), db.level(me) >= chat.giveawayMinLevel) })
    }
    get("/api/stickers") { call.me(db); call.respond(chat.stickers.map { it.copy(url = db.baseUrl + it.url) }) }
    get("/api/users/profile/by-username/{name}") {
        call.me(db)
        call.respond(db.tx { chat.profile(db.users.firstOrNull { it.username == call.parameters["name"] } ?: fail("Пользователь не найден", HttpStatusCode.NotFound)) })
    }
    get("/api/users/profile/{id}") {
        call.me(db)
        call.respond(db.tx { chat.profile(db.users.firstOrNull { it.id == call.intParam() } ?: fail("Пользователь не найден", HttpStatusCode.NotFound)) })
    }

    // The user's own support thread; reading it marks the staff's messages read.
    get("/api/dm/messages") {
        val me = call.me(db)
        val after = call.request.queryParameters["after_id"]?.toIntOrNull() ?: 0
        call.respond(db.tx {
            val mine = chat.directs.filter { it.userId == me.id }
            mine.filter { it.fromStaff != null && it.readAt == null }.forEach { it.readAt = now() }
            mine.filter { it.id > after }.map { chat.dmOut(it) }
        })
    }
    post("/api/dm/messages") {
        val me = call.me(db)
        val body = call.receive<SupportSend>()
        if (body.text.isBlank() && body.media_url == null) fail("Пустое сообщение")
        call.respond(db.tx { chat.dmOut(SDirect(db.newId(), me.id, null, body.text.trim(), body.media_url, body.media_type).also { chat.directs += it }) })
    }
    get("/api/dm/inbox") {
        val me = call.me(db)
        if (!chat.isStaff(me)) fail("Только для персонала", HttpStatusCode.Forbidden)
        val q = call.request.queryParameters["q"].orEmpty()
        call.respond(db.tx {
            chat.directs.groupBy { it.userId }.map { (uid, list) ->
                val u = db.users.first { it.id == uid }
                DirectConversation(db.short(u), chat.dmOut(list.last()), list.count { it.fromStaff == null && it.readAt == null })
            }.filter { q.isBlank() || it.user.username.contains(q, ignoreCase = true) }.sortedByDescending { it.last_message?.id }
        })
    }
    get("/api/dm/inbox/{userId}/messages") {
        val me = call.me(db)
        if (!chat.isStaff(me)) fail("Только для персонала", HttpStatusCode.Forbidden)
        val uid = call.intParam("userId")
        val after = call.request.queryParameters["after_id"]?.toIntOrNull() ?: 0
        call.respond(db.tx {
            val thread = chat.directs.filter { it.userId == uid }
            thread.filter { it.fromStaff == null && it.readAt == null }.forEach { it.readAt = now() }
            thread.filter { it.id > after }.map { chat.dmOut(it) }
        })
    }
    post("/api/dm/inbox/{userId}/messages") {
        val me = call.me(db)
        if (!chat.isStaff(me)) fail("Только для персонала", HttpStatusCode.Forbidden)
        val body = call.receive<SupportSend>()
        call.respond(db.tx {
            val u = db.users.firstOrNull { it.id == call.intParam("userId") } ?: fail("Пользователь не найден", HttpStatusCode.NotFound)
            chat.dmOut(chat.staffReply(me, u, body))
        })
    }
}
