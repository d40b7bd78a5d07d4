package com.fenneria.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class Api {
    val client: HttpClient
    val json: Json
    private suspend fun uploadMultipart(path:String, bytes:ByteArray, filename:String, mime:String): UploadResponse {
        val resp = client.post(abs(path)) {
            // The Authorization header is sent only when authHeader() returns non-null; otherwise
            // the request goes out unauthenticated.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(MultiPartFormDataContent(formData {
                // The single part is named "file", and the given mime type becomes that part's own
                // Content-Type rather than the request's.
                append("file", bytes, io.ktor.http.Headers.build {
                    append(HttpHeaders.ContentType, mime)
                    append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                })
            }))
        }
        return json.decodeFromString(UploadResponse.serializer(), resp.bodyAsText())
    }

suspend fun redeemPromo(code:String): PromoResult {
        val resp = PromoRedeem(code).let { body -> client.post(abs("/api/promo/redeem")) { authHeader()?.let { header(HttpHeaders.Authorization, it) }; setBody<Any>(body) } }
        val text = resp.bodyAsText()
        // A blank body is cast as Unit, which fails for PromoResult
        return if (text.isBlank()) Unit as PromoResult else json.decodeFromString(PromoResult.serializer(), text)
    }

suspend fun rates(): List<CurrencyRate> {
        val url = URLBuilder(getBaseUrl() + "/api/currency/rates").buildString()
        val resp = client.get(url) { authHeader()?.let { header(HttpHeaders.Authorization, it) } }
        // The body must be a JSON array; an empty array yields an empty list.
        return json.decodeFromString(ListSerializer(CurrencyRate.serializer()), resp.bodyAsText())
    }

}
