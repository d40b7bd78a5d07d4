/*
 * STAND-IN (see StubServer.kt): news with likes and threaded comments, and broadcasts with read
 * marks per user.
 */
package stubs

import com.fenneria.data.Broadcast
import com.fenneria.data.NewsComment
import com.fenneria.data.NewsPost
import com.fenneria.data.SendNewsComment
import com.fenneria.data.UserShort
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SNews(val id: Int, val title: String, val body: String, val excerpt: String?, val isPinned: Boolean,
            val allowComments: Boolean, val createdAt: String = now()) {
    val likes = mutableSetOf<Int>()
    var views = 0
}

class SComment(val id: Int, val postId: Int, val userId: Int, val parentId: Int?, val text: String, val createdAt: String = now()) {
    var deleted = false
    val likes = mutableSetOf<Int>()
}

class NewsStore(private val db: StubDb, seed: JsonObject) {
    val posts = seed["news"]!!.jsonArray.map {
        val o = it.jsonObject
        SNews(db.newId(), o["title"]!!.jsonPrimitive.content, o["body"]!!.jsonPrimitive.content,
            o["excerpt"]?.jsonPrimitive?.content, o["is_pinned"]?.jsonPrimitive?.booleanOrNull ?: false,
            o["allow_comments"]?.jsonPrimitive?.booleanOrNull ?: true)
    }.toMutableList()
    val comments = mutableListOf<SComment>()
    val broadcasts = mutableListOf<Broadcast>()
    val broadcastReads = mutableSetOf<Pair<Int, Int>>()

    fun post(id: Int) = posts.firstOrNull { it.id == id } ?: fail("Пост не найден", HttpStatusCode.NotFound)

    fun postOut(p: SNews, me: SUser?) = NewsPost(
        id = p.id, title = p.title, body = p.body, excerpt = p.excerpt, is_pinned = p.isPinned,
        allow_comments = p.allowComments, views_count = p.views, created_at = p.createdAt,
        likes_count = p.likes.size, is_liked = me != null && me.id in p.likes,
        comments_count = comments.count { it.postId == p.id && !it.deleted },
    )

    fun commentOut(c: SComment, me: SUser?): NewsComment {
        val u = db.users.first { it.id == c.userId }
        return NewsComment(
            id = c.id, user = UserShort(u.id, u.username, u.avatarUrl, u.role), text = if (c.deleted) "" else c.text,
            parent_id = c.parentId, is_deleted = c.deleted, created_at = c.createdAt,
            likes_count = c.likes.size, is_liked = me != null && me.id in c.likes,
            replies = comments.filter { it.parentId == c.id }.map { commentOut(it, me) },
        )
    }

    fun addComment(postId: Int, me: SUser, body: SendNewsComment): SComment {
        val p = post(postId)
        if (!p.allowComments) fail("Комментарии отключены", HttpStatusCode.Forbidden)
        if (body.text.isBlank()) fail("Пустой комментарий")
        // Replies go one level deep: a reply to a reply joins its thread.
        val parent = body.parent_id?.let { pid -> comments.firstOrNull { it.id == pid && it.postId == postId } ?: fail("Комментарий не найден") }
        val c = SComment(db.newId(), postId, me.id, parent?.let { it.parentId ?: it.id }, body.text.trim())
        comments += c
        return c
    }

    fun comment(id: Int) = comments.firstOrNull { it.id == id } ?: fail("Комментарий не найден", HttpStatusCode.NotFound)

    fun publishBroadcast(title: String, text: String): Broadcast =
        Broadcast(db.newId(), title, text, created_at = now()).also { broadcasts += it }

    fun unreadBroadcasts(u: SUser) = broadcasts.filter { (u.id to it.id) !in broadcastReads }
}

fun <T> MutableSet<T>.toggle(v: T) { if (!add(v)) remove(v) }

fun Route.newsRoutes(db: StubDb) {
    val n = db.news
    get("/api/news/") {
        val me = call.meOrNull(db)
        call.respond(db.tx { n.posts.sortedWith(compareByDescending<SNews> { it.isPinned }.thenByDescending { it.id }).map { n.postOut(it, me) } })
    }
    get("/api/news/{id}") {
        val me = call.meOrNull(db)
        call.respond(db.tx { n.post(call.intParam()).also { it.views++ }.let { n.postOut(it, me) } })
    }
    post("/api/news/{id}/like") {
        val me = call.me(db)
        call.respond(db.tx { n.post(call.intParam()).also { it.likes.toggle(me.id) }.let { n.postOut(it, me) } })
    }
    get("/api/news/{id}/comments") {
        val me = call.meOrNull(db)
        val id = call.intParam()
        call.respond(db.tx { n.post(id); n.comments.filter { it.postId == id && it.parentId == null }.map { n.commentOut(it, me) } })
    }
    post("/api/news/{id}/comments") {
        val me = call.me(db)
        val body = call.receive<SendNewsComment>()
        call.respond(db.tx { n.commentOut(n.addComment(call.intParam(), me, body), me) })
    }
    post("/api/news/comments/{id}/like") {
        val me = call.me(db)
        call.respond(db.tx { n.comment(call.intParam()).also { it.likes.toggle(me.id) }.let { n.commentOut(it, me) } })
    }
    delete("/api/news/comments/{id}") {
        val me = call.me(db)
        db.tx {
            val c = n.comment(call.intParam())
            if (c.userId != me.id && me.role !in setOf("admin", "moderator")) fail("Чужой комментарий", HttpStatusCode.Forbidden)
            c.deleted = true
        }
        call.respond(mapOf("ok" to true))
    }

    get("/api/broadcast/") { call.me(db); call.respond(db.tx { n.broadcasts.sortedByDescending { it.id } }) }
    get("/api/broadcast/unread") { val me = call.me(db); call.respond(db.tx { n.unreadBroadcasts(me) }) }
    get("/api/broadcast/{id}") {
        call.me(db)
        val id = call.intParam()
        call.respond(db.tx { n.broadcasts.firstOrNull { it.id == id } } ?: fail("Рассылка не найдена", HttpStatusCode.NotFound))
    }
    post("/api/broadcast/{id}/read") {
        val me = call.me(db)
        db.tx { n.broadcastReads += me.id to call.intParam() }
        call.respond(mapOf("ok" to true))
    }
}
