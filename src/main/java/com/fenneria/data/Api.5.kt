package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

class Api {

    // user market claims

    suspend fun myClaims(): List<PurchaseClaim> = getJson("/api/claims/my", emptyMap())

    suspend fun createClaim(body: CreateClaim?): PurchaseClaim {
        val resp = client.post(abs("/api/claims/")) {
            // The Authorization header is added only when authHeader() returns a value; otherwise
            // the request goes out without one.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // A null body sends the POST with no payload.
            if (body != null) setBody<Any>(body)
        }
        val t = resp.bodyAsText()
        // A blank response body is handed back as Unit
        return if (t.isBlank()) Unit as PurchaseClaim else json.decodeFromString<PurchaseClaim>(t)
    }

    suspend fun myClaimCounts(): ClaimCounts = getJson("/api/claims/counts/my", emptyMap())

}
