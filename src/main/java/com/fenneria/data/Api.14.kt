package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.serializer

// Balance calls: payment cards, creating a top-up and listing the user's top-ups.
class Api {
    suspend fun cards(): List<PaymentCard> = getJson("/api/balance/cards")

    suspend fun createTopup(input: CreateTopup): TopupRequest {
        // Authorization header is added only when authHeader() returns non-null; otherwise the
        // top-up posts without it.
        val r = client.post(abs("/api/balance/topup")) { authHeader()?.let { header(HttpHeaders.Authorization, it) }; setBody<Any>(input) }
        // Read as text so a blank body is caught before JSON decoding.
        val raw = r.bodyAsText()
        return if (raw.isBlank()) Unit as TopupRequest else json.decodeFromString(serializer(), raw)
    }
    suspend fun myTopups(): List<TopupRequest> = getJson("/api/balance/topup/me")
}
