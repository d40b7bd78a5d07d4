package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

class Api {

    suspend fun myDisputeCounts(): DisputeCounts =
        getJson<DisputeCounts>("/api/disputes/counts/my", emptyMap())

    /**
     * The id goes straight into the path, with no query parameters.
     */
    suspend fun dispute(id: Int): DisputeOut =
        getJson<DisputeOut>("/api/disputes/$id", emptyMap())

    suspend fun openDispute(body: OpenDisputeIn): DisputeOut {
        val text = client.post(abs("/api/disputes/")) {
            // The Authorization header is added only when authHeader() returns a value; on null
            // the request goes out without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody<Any>(body)
        }.bodyAsText()
        // A blank response is returned as Unit, which only fits Unit-typed results.
        return if (text.isBlank()) {
            Unit as DisputeOut
        } else {
            json.decodeFromString(DisputeOut.serializer(), text)
        }
    }

}
