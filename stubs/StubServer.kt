/*
 * STAND-IN, not the product's server. The app's real backend can't be had here, so this small
 * in-memory server answers the REST calls and the table sockets that the app makes, with real
 * state: accounts with hashed passwords and tokens, balances, and the data the screens show.
 * It runs on 127.0.0.1 at a free port; the app reaches it through ServerConfig's saved `api_base`.
 * Seed data: stubs/seed.json. Compiled with the tests (a test source root), started by tests and by
 * the README's start command.
 */
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import com.fenneria.data.AppSetting
import com.fenneria.data.RegisterIn
import com.fenneria.data.TokenResponse
import com.fenneria.data.UnreadCount
import com.fenneria.data.UserUnlocks

/** A refusal with the status and the `detail` text the app shows. */
class Fail(val status: HttpStatusCode, val detail: String) : RuntimeException(detail)

fun fail(detail: String, status: HttpStatusCode = HttpStatusCode.BadRequest): Nothing = throw Fail(status, detail)

val stubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** The signed-in user of a call: Bearer header or `token` query; 401 otherwise. */
fun ApplicationCall.me(db: StubDb): SUser = meOrNull(db) ?: fail("Not authenticated", HttpStatusCode.Unauthorized)

fun ApplicationCall.meOrNull(db: StubDb): SUser? {
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: request.queryParameters["token"]
    return db.tx { token?.let { db.userByToken(it) }?.also { it.lastSeen = Instant.now() } }
}

/** A path parameter as an Int (404 when it isn't one). */
fun ApplicationCall.intParam(name: String = "id"): Int =
    parameters[name]?.toIntOrNull() ?: fail("Not found", HttpStatusCode.NotFound)

class StubServer(seed: File = File("stubs/seed.json")) {
    val db = StubDb(stubJson.parseToJsonElement(seed.readText()) as JsonObject)
    private var server: EmbeddedServer<*, *>? = null
    var port = 0
        private set
    val url: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): StubServer {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") { module() }
        s.start(wait = false)
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        db.baseUrl = url
        server = s
        return this
    }

    fun stop() { server?.stop(100, 500) }

    private fun Application.module() {
        install(ContentNegotiation) { json(stubJson) }
        install(WebSockets)
        install(createApplicationPlugin("Errors") {
            on(CallFailed) { call, cause ->
                when (cause) {
                    is Fail -> call.respond(cause.status, mapOf("detail" to cause.detail))
                    else -> call.respond(HttpStatusCode.BadRequest, mapOf("detail" to (cause.message ?: "error")))
                }
            }
        })
        // The two asset pages of the app call from a file:// origin: allow any origin.
        intercept(io.ktor.server.application.ApplicationCallPipeline.Plugins) {
            val h = context.response.headers
            h.append("Access-Control-Allow-Origin", "*")
            h.append("Access-Control-Allow-Headers", "Authorization, Content-Type")
            h.append("Access-Control-Allow-Methods", "GET, POST, PATCH, DELETE, OPTIONS")
            if (context.request.local.method == io.ktor.http.HttpMethod.Options) { context.respond(HttpStatusCode.NoContent); finish() }
        }
        routing { coreRoutes(); newsRoutes(db); shopRoutes(db); disputeRoutes(db); chatRoutes(db); balanceRoutes(db); profileRoutes(db); casinoRoutes(db); pokerRoutes(db); durakRoutes(db); workerRoutes(db) }
    }

    private fun Route.coreRoutes() {
        get("/api/app/endpoint") { call.respond(mapOf("api_base" to db.baseUrl)) }

        post("/api/auth/register") {
            val body = call.receive<RegisterIn>()
            val (user, token) = db.tx { db.register(body.username, body.password, body.invite_code) }
            call.respond(TokenResponse(token, user = db.tx { db.userOut(user) }))
        }
        post("/api/auth/login") {
            val p = call.receiveParameters()
            val (user, token) = db.tx { db.login(p["username"].orEmpty(), p["password"].orEmpty()) }
            call.respond(TokenResponse(token, user = db.tx { db.userOut(user) }))
        }

        get("/api/users/me") { val me = call.me(db); call.respond(db.tx { db.userOut(me) }) }
        patch("/api/users/me") {
            val me = call.me(db)
            val body = call.receive<JsonObject>()
            // Only the fields that were sent change; a field sent as null is cleared.
            db.tx {
                if ("bio" in body) me.bio = body["bio"]?.jsonPrimitive?.contentOrNull
                if ("avatar_url" in body) me.avatarUrl = body["avatar_url"]?.jsonPrimitive?.contentOrNull
                if ("banner_url" in body) me.bannerUrl = body["banner_url"]?.jsonPrimitive?.contentOrNull
            }
            call.respond(db.tx { db.userOut(me) })
        }

        get("/api/ranks/") { call.respond(db.ranks) }
        get("/api/ranks/my/unlocks") {
            val me = call.me(db)
            call.respond(db.tx { db.rankOf(me).let { UserUnlocks(it.unlocks, it.level) } })
        }
        get("/api/settings/") { call.respond(db.tx { db.settings.map { AppSetting(it.key, it.value) } }) }
        get("/api/currency/rates") { call.respond(db.tx { db.rates.toList() }) }

        get("/api/dm/unread-count") {
            val me = call.me(db)
            call.respond(UnreadCount(db.tx {
                if (db.chat.isStaff(me)) db.chat.directs.count { it.fromStaff == null && it.readAt == null }
                else db.chat.directs.count { it.userId == me.id && it.fromStaff != null && it.readAt == null }
            }))
        }
        // The update APK: the app's own resource APK as aapt builds it (package com.fenneria).
        get("/downloads/{name}") { call.respondFile(File("target/resources.ap_")) }
        get("/api/balance/topup/me") { val me = call.me(db); call.respond(db.tx { db.topupsOf(me) }) }
    }
}
