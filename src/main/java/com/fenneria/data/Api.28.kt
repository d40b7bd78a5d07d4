package com.fenneria.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object Api {
    val client: HttpClient = HttpClient {
        install(ContentNegotiation) {
            // Unknown server fields are skipped instead of failing decoding, and properties left
            // at their defaults are still written into request bodies.
            json(Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true })
        }
    }

    suspend fun broadcasts(): List<Broadcast> = getJson("/api/broadcast/", emptyMap())

    suspend fun broadcast(id: Int): Broadcast = getJson("/api/broadcast/${id}", emptyMap())

    suspend fun unreadBroadcasts(): List<Broadcast> = getJson("/api/broadcast/unread", emptyMap())

    suspend fun markBroadcastRead(id: Int) {
        client.post(abs("/api/broadcast/${id}/read")) {
            // With no auth value, the request goes out without an Authorization header.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
    }

}
