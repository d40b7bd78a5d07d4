package com.fenneria.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * REST-клиент к бэку.
 * baseUrl берётся из ServerConfig. Добавляем Authorization Bearer, если токен есть.
 */
class Api(val tokenStore: TokenStore) {

    /**
     * Unknown server fields are ignored, and default-valued fields are still sent.
     */
    val json = Json { ignoreUnknownKeys = true; prettyPrint = false; encodeDefaults = true }

    val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
        }
        defaultRequest {
            contentType(ContentType.Application.Json)
        }
        HttpResponseValidator {
            validateResponse { response ->
                // Неуспешный ответ превращаем в исключение с телом ответа
                if (!response.status.isSuccess()) {
                    // This runs before any decoding, so callers get this exception, not a JSON
                    // error, for non-2xx replies.
                    throw IllegalStateException("HTTP ${response.status.value}: ${response.bodyAsText()}")
                }
            }
        }
    }

    /**
     * Read on every access, so a changed ServerConfig.base applies to the next request; all
     * trailing slashes are removed.
     */
    private val baseUrl: String get() = ServerConfig.base.trimEnd('/')

    val apiBase: String get() = baseUrl

    private fun abs(path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        // Both "api/x" and "/api/x" become baseUrl + "/api/x".
        return baseUrl + (if (path.startsWith("/")) path else "/$path")
    }

    private suspend fun authHeader(): String? =
        tokenStore.get()?.let { "Bearer $it" }

    private suspend inline fun <reified T> getJson(path: String, params: Map<String, String> = emptyMap()): T {
        // The path is appended to baseUrl as is, so it must start with "/" and cannot be an
        // absolute URL, unlike in abs.
        val url = URLBuilder(baseUrl + path).apply {
            params.forEach { (k, v) -> parameters.append(k, v) }
        }.buildString()

        val r = io.ktor.client.request.HttpRequestBuilder().apply {
            url(url)
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            method = HttpMethod.Get
        }
        return io.ktor.client.statement.HttpStatement(r, client).execute().bodyAsText().let { json.decodeFromString(it) }
    }

    private suspend inline fun <reified T> postJson(path: String, body: Any? = null): T {
        val r = io.ktor.client.request.HttpRequestBuilder().apply {
            url(abs(path))
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            if (body != null) setBody(body)
            method = HttpMethod.Post
        }
        val raw = io.ktor.client.statement.HttpStatement(r, client).execute().bodyAsText()
        // A blank body is returned as Unit instead of being decoded, so endpoints with an empty
        // reply must be called with T = Unit.
        return if (raw.isBlank()) (Unit as T) else json.decodeFromString(raw)
    }

}
