package com.fenneria.data

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import kotlinx.serialization.builtins.ListSerializer

class Api {

    suspend fun durakTables(): List<DurakTable> {
        val url = URLBuilder(baseUrl + "/api/durak/tables").buildString()
        val text = client.get(url) {
            // The Authorization header is sent only when authHeader() returns non-null.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        // The response must be a JSON array, decoded element by element as DurakTable.
        return json.decodeFromString(ListSerializer(DurakTable.serializer()), text)
    }

    suspend fun createDurakTable(input: CreateDurakTable?): DurakTable {
        val text = client.post(abs("/api/durak/tables")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // A null input sends the POST with no body.
            if (input != null) setBody<Any>(input)
        }.bodyAsText()
        // A blank response yields Unit, cast to the expected result type
        if (text.isBlank()) return Unit as DurakTable
        return json.decodeFromString(DurakTable.serializer(), text)
    }

    suspend fun joinDurakTable(id: Int, body: DurakJoin?): DurakTable {
        // The id is placed in the path, so id 7 posts to /api/durak/tables/7/join.
        val text = client.post(abs("/api/durak/tables/$id/join")) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (body != null) setBody<Any>(body)
        }.bodyAsText()
        // A blank response yields Unit, cast to the expected result type
        if (text.isBlank()) return Unit as DurakTable
        return json.decodeFromString(DurakTable.serializer(), text)
    }
}
