package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.decodeFromString

// Suspending calls that post a product comment, fetch the rank levels and fetch the user's unlocks.
// Members used here but declared elsewhere in Api:
//   private fun getBaseUrl(): String
//   val json: Json
//   val client: HttpClient
//   private fun abs(path: String): String
//   private suspend fun authHeader(): String?
//   private suspend fun <T> getJson(path: String, params: Map<String, String>): T
object Api {

    // =========================
    // PUBLIC ENDPOINTS
    // =========================
    suspend fun postComment(productId: Int, text: String): CommentOut {
        val path = "/api/products/$productId/comments"
        val body: Any = SendComment(text)
        val response = client.post(abs(path)) {
            // When authHeader() returns null, the request goes out with no Authorization header at
            // all rather than an empty one.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val responseText = response.bodyAsText()
        // A blank response is treated as "no content"
        return if (responseText.isBlank()) {
            Unit as CommentOut
        } else {
            json.decodeFromString<CommentOut>(responseText)
        }
    }

    suspend fun ranks(): List<RankLevel> {
        val path = "/api/ranks/"
        // getJson takes its result type from this function's return type, here List<RankLevel>,
        // and the empty map adds no query parameters.
        return getJson(path, emptyMap())
    }

    suspend fun myUnlocks(): UserUnlocks {
        val path = "/api/ranks/my/unlocks"
        // Same call shape as ranks(), but decoding into UserUnlocks.
        return getJson(path, emptyMap())
    }
}
