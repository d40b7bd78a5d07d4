package com.fenneria.data

import com.fenneria.ui.screens.casino.BjRoom
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import kotlinx.serialization.builtins.ListSerializer

// Casino calls: the blackjack action call, the blackjack PvP room creation call
// and the PvP room listing call. Each one builds an authorised request, runs it
// and decodes the response body with the shared Json instance.
class Api {

    suspend fun blackjackAction(action: String): BlackjackState {
        val response = client.post(abs("/api/casino/blackjack/action")) {
            // The Authorization header is added only when authHeader() returns a value; otherwise
            // the request goes out without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BlackjackActionIn(action))
        }
        val text = response.bodyAsText()
        // A blank body is treated as Unit
        return if (text.isBlank()) Unit as BlackjackState
        else json.decodeFromString(BlackjackState.serializer(), text)
    }

    suspend fun bjPvpCreate(bet: Double): BjRoom {
        val response = client.post(abs("/api/blackjack-pvp/rooms/create")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // The bet is sent unchecked as a map with the single key "bet", so zero or negative
            // amounts reach the server as given.
            setBody<Any>(mapOf("bet" to bet))
        }
        val text = response.bodyAsText()
        // A blank body is treated as Unit
        return if (text.isBlank()) Unit as BjRoom
        else json.decodeFromString(BjRoom.serializer(), text)
    }

    /**
     * Unlike the two calls above, a blank body is not special-cased here, so decoding it throws.
     */
    suspend fun bjPvpRooms(): List<BjRoom> {
        val url = URLBuilder(getBaseUrl() + "/api/blackjack-pvp/rooms/available").buildString()
        val response = client.get(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val decoder = json
        return decoder.decodeFromString(ListSerializer(BjRoom.serializer()), response.bodyAsText())
    }

}
