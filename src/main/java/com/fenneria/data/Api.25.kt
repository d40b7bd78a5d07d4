package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.decodeFromString

// This file shows part of the class Api: the direct-message calls that post a
// support message and read the staff inbox and a staff thread. Members used here
// and declared elsewhere in the class:
//   val json: Json
//   val client: HttpClient
//   private fun abs(path: String): String
//   private suspend fun authHeader(): String?
//   private suspend inline fun <reified T> getJson(path: String, params: Map<String, String>): T
//   suspend fun postStaffSupport(userId: Int, text: String?, mediaUrl: String? = null,
//       mediaType: String? = null, replyToId: Int? = null): DirectMessage
class Api {

    // ── Direct messages ───────────────────────────────────────────────────

    suspend fun postSupport(text: String?, mediaUrl: String?, mediaType: String?, replyToId: Int?): DirectMessage {
        val r = client.post(abs("/api/dm/messages")) {
            // The Authorization header is added only when authHeader() returns a value; otherwise
            // the request is posted without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // The body is sent with the static type Any.
            val body: Any = SupportSend(text, mediaUrl, mediaType, replyToId)
            setBody(body)
        }
        // The response is read as text so a blank body can be checked before it reaches the JSON
        // decoder.
        val body = r.bodyAsText()
        return if (body.isBlank()) Unit as DirectMessage else json.decodeFromString<DirectMessage>(body)
    }

    // ── Staff inbox ───────────────────────────────────────────────────────

    suspend fun staffInbox(q: String? = null): List<DirectConversation> =
        getJson("/api/dm/inbox", buildMap { if (q != null) put("q", q) })

    /**
     * userId is placed in the path; after_id is sent only when afterId is non-null, and is left
     * out of the query otherwise.
     */
    suspend fun staffThread(userId: Int, afterId: Int? = null): List<DirectMessage> =
        getJson("/api/dm/inbox/$userId/messages", buildMap { if (afterId != null) put("after_id", afterId.toString()) })
}
