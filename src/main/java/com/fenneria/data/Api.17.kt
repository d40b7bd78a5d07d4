package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

// This file shows part 17 of the class Api: the casino calls that fetch the wheel
// status, spin the wheel and deal a blackjack hand. The other parts are not shown.
// Members used here, declared in other parts:
//   val json: Json
//   val client: HttpClient
//   private fun abs(path: String): String
//   private suspend fun authHeader(): String?
//   private suspend inline fun <reified T> getJson(path: String, params: Map<String, String>): T
object Api {

    // ── casino ──

    suspend fun wheelStatus(): WheelStatus = getJson("/api/casino/wheel/status", emptyMap())

    suspend fun wheelSpin(): GameResult {
        val r = client.post(abs("/api/casino/wheel/spin")) {
            // The Authorization header is added only when authHeader() returns a value, so without
            // one the spin is still posted, just unauthenticated.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        // The reply is read as text first so that a blank body is caught before JSON decoding
        // runs.
        val text = r.bodyAsText()
        // A blank reply is cast from Unit instead of being decoded.
        return if (text.isBlank()) Unit as GameResult else json.decodeFromString<GameResult>(text)
    }

    suspend fun blackjackDeal(bet: Double): BlackjackState {
        // The bet goes out in the request body as BlackjackDealIn.
        val body: Any? = BlackjackDealIn(bet)
        val r = client.post(abs("/api/casino/blackjack/deal")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (body != null) setBody(body)
        }
        // This is read as text first for the same reason as in wheelSpin.
        val text = r.bodyAsText()
        // A blank reply is cast from Unit instead of being decoded.
        return if (text.isBlank()) Unit as BlackjackState else json.decodeFromString<BlackjackState>(text)
    }

}
