package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import kotlinx.serialization.decodeFromString

class Api {

    /** Acknowledges a purchase rule, optionally for a specific order. */
    suspend fun ackPurchaseRule(ruleId: Int, orderId: Int? = null): OkResult {
        val body: Any = AckPurchaseRuleIn(ruleId, orderId)
        val resp = client.request(abs("/api/purchase-rules/ack")) {
            // The Authorization header is sent only when authHeader() returns a value; otherwise
            // the request goes out without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
            method = HttpMethod.Post
        }
        val text = resp.bodyAsText()
        // A blank response body is taken as Unit
        return if (text.isBlank()) Unit as OkResult else json.decodeFromString(text)
    }

    suspend fun disputeReasons(): List<DisputeReason> {
        val url = URLBuilder(baseUrl + "/api/disputes/reasons").buildString()
        val resp = client.request(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            method = HttpMethod.Get
        }
        // The whole body is decoded as a JSON list, so a blank or non-list body makes
        // decodeFromString throw instead of yielding an empty list.
        return json.decodeFromString(resp.bodyAsText())
    }
    suspend fun myDisputes(): List<DisputeOut> {
        val url = URLBuilder(baseUrl + "/api/disputes/my").buildString()
        val resp = client.request(url) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            method = HttpMethod.Get
        }
        return json.decodeFromString(resp.bodyAsText())
    }
}
