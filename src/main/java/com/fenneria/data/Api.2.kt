package com.fenneria.data

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class Api(
    private val tokenStore: TokenStore,
    private val json: Json,
    private val client: HttpClient,
) {
    /**
     * Reified T lets serializer<T>() find the serializer at the call site. The status code is not
     * checked, so any response body is decoded as T.
     */
    private suspend inline fun <reified T> patchJson(path: String, body: Any?): T {
        val res = client.request(abs(path)) {
            method = HttpMethod.Patch
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            // Although typed Any?, a null body throws here before any request is sent.
            setBody(body!!)
        }
        val text = res.bodyAsText()
        return json.decodeFromString(json.serializersModule.serializer<T>(), text)
    }

    /**
     * Returns the raw response; nothing is decoded.
     */
    private suspend fun deleteJson(path: String) = client.request(abs(path)) {
        method = HttpMethod.Delete
        authHeader()?.let { header(HttpHeaders.Authorization, it) }
    }

    suspend fun login(username: String, password: String): TokenResponse {
        val deviceId = tokenStore.deviceId()
        val res = client.post(abs("/api/auth/login")) {
            contentType(ContentType.Application.FormUrlEncoded)
            header("X-Device-Id", deviceId)
            header("X-Device-Label", tokenStore.deviceLabel)
            // Login sends form fields, while register serializes its body object.
            setBody(FormDataContent(Parameters.build { append("username", username); append("password", password) }))
        }
        return json.decodeFromString(TokenResponse.serializer(), res.bodyAsText())
    }

    suspend fun register(input: RegisterIn): TokenResponse {
        // Values given in input take precedence over the stored device id and label.
        val deviceId = input.device_id ?: tokenStore.deviceId()
        val label = input.device_label ?: tokenStore.deviceLabel
        val body = input.copy(device_id = deviceId, device_label = label)
        val res = client.post(abs("/api/auth/register")) {
            header("X-Device-Id", body.device_id.orEmpty())
            header("X-Device-Label", body.device_label.orEmpty())
            setBody(body)
        }
        return json.decodeFromString(TokenResponse.serializer(), res.bodyAsText())
    }

}
