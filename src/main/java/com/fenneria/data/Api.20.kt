package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

class Api {

    // ------------------------------------------------------------------------
    // Poker
    // ------------------------------------------------------------------------

    suspend fun pokerTables(): List<PokerTable> =
        getJson("/api/poker/tables", emptyMap())

    /**
     * Posts the bet to the table's play endpoint and decodes the returned hand.
     */
    suspend fun pokerPlay(tableId: Int, bet: Double): PokerHand? {
        val body: Any = PokerPlay(bet)
        val resp = client.post(abs("/api/poker/tables/$tableId/play")) {
            // The Authorization header is added only when authHeader() returns non-null.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        // Read as text first so a blank body can be caught before JSON decoding, which throws on
        // empty input.
        val text = resp.bodyAsText()

        // Blank responses take the Unit path; this cast fails for PokerHand.
        if (text.isBlank()) return Unit as PokerHand

        return json.decodeFromString(PokerHand.serializer(), text)
    }

    suspend fun myPokerHistory(): List<PokerHand> =
        getJson("/api/poker/me/history", emptyMap())
}
