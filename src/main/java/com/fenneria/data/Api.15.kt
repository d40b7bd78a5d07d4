package com.fenneria.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class Api {
    /**
     * Server fields this client does not model are ignored, and properties absent from the JSON
     * decode as null instead of failing.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val client = HttpClient(OkHttp) {
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        HttpResponseValidator {
            // Validate only when expectSuccess = true.
            validateResponse { resp: HttpResponse ->
                val status = resp.status.value
                // Any status outside 2xx, redirects included, is turned into ApiException with the
                // numeric code.
                if (status !in 200..299) {
                    throw ApiException(status, "HTTP $status")
                }
            }
        }
    }

    suspend fun myActiveTopup(): TopupRequest? {
        val r = client.get(getBaseUrl() + "/api/balance/topup/me/active") {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        // Trimming means a whitespace-only body also counts as no active top-up.
        val text = r.bodyAsText().trim()
        // No active top-up comes back as an empty body or a literal null.
        if (text.isBlank() || text == "null") return null
        // The nullable serializer also accepts a null JSON value, so the result stays nullable.
        return json.decodeFromString(TopupRequest.serializer().nullable, text)
    }

    suspend fun cancelTopup(id: Int) {
        client.post(abs("/api/balance/topup/$id/cancel")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
    }

    suspend fun casinoSettings(): CasinoSettings = getJson("/api/casino/settings", emptyMap())

    suspend fun spin(bet: Double): GameResult {
        val body: Any = BetIn(bet)
        val r = client.post(abs("/api/casino/spin")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val text = r.bodyAsText()
        return if (text.isBlank()) {
            Unit as GameResult
        } else {
            json.decodeFromString(GameResult.serializer(), text)
        }
    }
}
