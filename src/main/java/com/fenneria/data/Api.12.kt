package com.fenneria.data

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import kotlinx.serialization.builtins.ListSerializer

// Part of the Api class. It holds the suspending calls that post a dispute message,
// like a product and load its comments, building each request and decoding the reply.
// It relies on the following members declared elsewhere in the class:
//   private val baseUrl: String
//   val json: Json
//   val client: HttpClient
//   private fun abs(path: String): String
//   private suspend fun authHeader(): String?
class Api {

    // ===== Disputes =====
    suspend fun sendDisputeMessage(id: Int, body: DisputeMessageIn): DisputeMessageOut {
        val resp: HttpResponse = client.post(abs("/api/disputes/$id/messages")) {
            // The Authorization header is added only when authHeader returns non-null; otherwise
            // the request goes out without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // The body is sent with its declared type given as Any
            setBody<Any>(body)
        }
        val text = resp.bodyAsText()
        return if (text.isBlank()) Unit as DisputeMessageOut else json.decodeFromString(DisputeMessageOut.serializer(), text)
    }

    suspend fun likeProduct(id: Int): Product {
        // No body is sent; the path id alone selects the product.
        val resp: HttpResponse = client.post(abs("/api/products/$id/like")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val text = resp.bodyAsText()
        return if (text.isBlank()) Unit as Product else json.decodeFromString(Product.serializer(), text)
    }

    suspend fun comments(productId: Int): List<CommentOut> {
        // The URL is built from baseUrl directly rather than through abs. The status code is not
        // checked, so any reply text is decoded as a list of comments, and a reply that is not
        // JSON throws from decodeFromString.
        val resp: HttpResponse = client.get(URLBuilder(baseUrl + "/api/products/$productId/comments").buildString()) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }
        val text = resp.bodyAsText()
        return json.decodeFromString(ListSerializer(CommentOut.serializer()), text)
    }

}
