package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.decodeFromString

// The three casino game calls (books, durak, poker).
// Each one posts a bet to its endpoint and decodes the reply into a GameResult.
// Members used here but declared elsewhere in the class:
//   val json: Json
//   val client: HttpClient
//   fun abs(path: String): String
//   suspend fun authHeader(): String?
class Api {

    // ─── casino ──────────────────────────────────────────────────────────────
    suspend fun books(bet: Double): GameResult {
        val response = client.post(abs("/api/casino/books")) {
            // The Authorization header is sent only when authHeader() returns a value; otherwise
            // the bet is posted without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BetIn(bet))
        }
        // The body is read as text first so a blank reply can be caught before decoding. A
        // non-blank reply that is not valid GameResult JSON makes decodeFromString throw.
        val text = response.bodyAsText()
        // A blank reply is passed on as Unit instead of being decoded
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

    /**
     * Same steps as books, differing only in the endpoint path.
     */
    suspend fun durak(bet: Double): GameResult {
        val response = client.post(abs("/api/casino/durak")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BetIn(bet))
        }
        val text = response.bodyAsText()
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

    /**
     * Same steps as books, differing only in the endpoint path.
     */
    suspend fun poker(bet: Double): GameResult {
        val response = client.post(abs("/api/casino/poker")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(BetIn(bet))
        }
        val text = response.bodyAsText()
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

}
