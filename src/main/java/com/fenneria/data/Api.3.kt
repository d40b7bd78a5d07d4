package com.fenneria.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class Api(private val tokenStore: TokenStore) {

    /**
     * Unknown response fields are skipped rather than failing decoding; with explicitNulls off,
     * null properties are omitted when encoding and absent nullable fields decode as null.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        // Every request is marked as JSON, so setBody is serialized by the json instance above.
        defaultRequest { contentType(ContentType.Application.Json) }
    }

    // ----- users -----
    suspend fun me(): User {
        // If authHeader() yields null, the request goes out with no Authorization header.
        val res = client.get(abs("/api/users/me")) { authHeader()?.let { header(HttpHeaders.Authorization, it) } }
        // A non-blank access token returned by the server replaces the stored one
        res.headers["X-Access-Token"]?.takeIf { it.isNotBlank() }?.let { tokenStore.set(it) }
        return json.decodeFromString<User>(res.bodyAsText())
    }

    suspend fun updateMe(body: UpdateMe): User {
        val res = client.patch(abs("/api/users/me")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(body)
        }
        return json.decodeFromString<User>(res.bodyAsText())
    }

    suspend fun myTransactions(): List<Transaction> {
        val url = URLBuilder(baseUrl + "/api/users/me/transactions").buildString()
        val res = client.get(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        return json.decodeFromString<List<Transaction>>(res.bodyAsText())
    }

}
