package com.fenneria.data

import com.fenneria.ui.screens.casino.BjRoom
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.decodeFromString

class Api {

    /**
     * Join sends no body; the room id travels only in the path.
     */
    suspend fun bjPvpJoin(roomId: Int): BjRoom {
        val txt = client.post(abs("/api/blackjack-pvp/rooms/join/$roomId")) {
            // The Authorization header is added only when authHeader() returns a value, otherwise
            // the request goes without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        // A blank body is handed back as Unit
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        return if (txt.isBlank()) Unit as BjRoom else json.decodeFromString<BjRoom>(txt)
    }

    suspend fun bjPvpRoom(roomId: Int): BjRoom {
        return getJson<BjRoom>("/api/blackjack-pvp/rooms/$roomId", emptyMap())
    }
    suspend fun bjPvpAction(roomId: Int, action: String): BjRoom {
        // The action string is sent unchecked as the only field of the body.
        val body: Any = mapOf("action" to action)
        val txt = client.post(abs("/api/blackjack-pvp/rooms/$roomId/action")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }.bodyAsText()
        // A blank body is handed back as Unit
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        return if (txt.isBlank()) Unit as BjRoom else json.decodeFromString<BjRoom>(txt)
    }
    suspend fun bjPvpLeave(roomId: Int) {
        val txt = client.post(abs("/api/blackjack-pvp/rooms/$roomId/leave")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        // A non-blank reply is still parsed, so malformed JSON throws here.
        if (!txt.isBlank()) json.decodeFromString<Unit>(txt)
    }
}
