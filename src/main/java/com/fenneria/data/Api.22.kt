package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

// This file holds one section of the Api class: requests for the durak play and
// history endpoints and for the chat message and pinned chat endpoints.
// Members this section uses, declared in other sections:
//   val json: Json
//   val client: HttpClient
//   private fun abs(path: String): String
//   private suspend fun authHeader(): String?
//   private suspend inline fun <reified T> getJson(path: String, params: Map<String, String>): T
class Api {

    // ── Durak ─────────────────────────────────────────────────────────
    suspend fun durakPlay(tableId: Int): DurakHand {
        val r = client.post(abs("/api/durak/tables/$tableId/play")) {
            // The Authorization header is added only when authHeader returns a value; otherwise
            // the POST goes out without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        // The body is read as text first so a blank response can be checked before any decoding.
        val text = r.bodyAsText()
        // A blank body is handed back as Unit rather than decoded.
        return if (text.isBlank()) Unit as DurakHand else json.decodeFromString(DurakHand.serializer(), text)
    }

    suspend fun myDurakHistory(): List<DurakHand> =
        getJson("/api/durak/me/history", emptyMap())

    // ── Chat ──────────────────────────────────────────────────────────
    suspend fun chatMessages(afterId: Int? = null, channel: String = "general"): List<ChatMessage> =
        getJson(
            "/api/chat/messages",
            buildMap {
                // after_id is sent only when afterId is given, while channel is always sent and
                // defaults to "general".
                if (afterId != null) put("after_id", afterId.toString())
                put("channel", channel)
            }
        )

    suspend fun chatPinned(): List<ChatMessage> =
        getJson("/api/chat/pinned", emptyMap())

}
