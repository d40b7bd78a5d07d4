package com.fenneria.data

import com.fenneria.ui.AppSettings
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import java.net.URLEncoder

class Api {

    suspend fun claimCounts(userId: Int): ClaimCounts {
        val url = URLBuilder(baseUrl + "/api/claims/counts/$userId").buildString()
        client.request(url) {
            // The Authorization header is sent only when authHeader() returns non-null; otherwise
            // the request goes out without credentials.
            authHeader()?.let { header("Authorization", it) }
            method = HttpMethod.Get
        }.run {
            // The body is decoded whatever the status code, so a body that doesn't match
            // ClaimCounts makes decoding throw.
            return  json.decodeFromString<ClaimCounts>(bodyAsText())
        }
    }

    suspend fun userProfile(userId: Int): UserPublicProfile {
        val url = URLBuilder(baseUrl + "/api/users/profile/$userId").buildString()
        client.request(url) {
            authHeader()?.let { header("Authorization", it) }
            method = HttpMethod.Get
        }.run {
            return  json.decodeFromString<UserPublicProfile>(bodyAsText())
        }
    }

    suspend fun userProfileByUsername(username: String): UserPublicProfile {
        // The username is percent-encoded so characters such as '/' or '?' stay inside one path
        // segment instead of splitting the route.
        val url = URLBuilder(baseUrl + "/api/users/profile/by-username/${URLEncoder.encode(username, "UTF-8")}").buildString()
        client.request(url) {
            authHeader()?.let { header("Authorization", it) }
            method = HttpMethod.Get
        }.run {
            return  json.decodeFromString<UserPublicProfile>(bodyAsText())
        }
    }

    fun getAppLang(): String {
        return AppSettings.lang.value
    }
}
