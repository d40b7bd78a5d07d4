/*
 * Keeps the server base URL in a volatile field that starts at the built-in default and is
 * replaced by a saved preference once init runs. resolve walks the candidate hosts in order and
 * tries two discovery paths on each. It adopts the first host whose response decodes with a
 * non-blank api_base, then stores the result through setBase. init must run first, or nothing is
 * saved and the saved host is never tried.
 */
package com.fenneria.data

import android.content.Context
import android.content.SharedPreferences
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 服务器地址管理：依次探测候选地址上的发现端点，拿到当前可用的 api_base 并保存，
 * 下次启动时直接使用保存的地址。
 */
object ServerConfig {
    // 内置默认服务器地址。
    private const val DEFAULT_BASE = "https://server.example"

    @Volatile private var baseUrl: String = DEFAULT_BASE
    private var prefs: SharedPreferences? = null

    val base: String get() = baseUrl

    /** WebSocket 用（去掉协议头）。 */
    fun wsBase(): String {
        val b = baseUrl
        return when {
            b.startsWith("https://") -> b.removePrefix("https://")
            b.startsWith("http://") -> b.removePrefix("http://")
            else -> b
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class Endpoint(val api_base: String = "", val apk_url: String = "")

    fun init(context: Context) {
        prefs = context.getSharedPreferences("server_config", Context.MODE_PRIVATE)
        val saved = prefs?.getString("api_base", null)?.trim().orEmpty()
        if (saved.isNotBlank()) normalize(saved)?.let { baseUrl = it }
    }

    fun setBase(url: String) {
        val normalized = normalize(url) ?: return
        baseUrl = normalized
        // Before init, prefs is null, so only the in-memory value changes.
        prefs?.edit()?.putString("api_base", normalized)?.apply()
    }

    fun normalize(raw: String?): String? {
        val value = raw.orEmpty().trim()
        if (value.isEmpty()) return null
        return if (value.startsWith("http://") || value.startsWith("https://")) value else "http://$value"
    }

    /** 去发现端点拿最新 api_base。拿不到就保留当前值（离线也能用）。 */
    suspend fun resolve() {
        val client = HttpClient(OkHttp) {
            install(HttpTimeout) { requestTimeoutMillis = 7000; connectTimeoutMillis = 4000 }
        }
        try {
            for (host in candidates()) {
                val endpoint = probe(client, host) ?: continue
                // 只有 HTTPS 发现端点返回的 api_base 才采用；明文地址只沿用该地址本身。
                val found = if (host.startsWith("https://")) normalize(endpoint.api_base) ?: host else host
                setBase(found)
                // Stops at the first success; if no candidate answers, baseUrl keeps its value.
                return
            }
        } finally {
            client.close()
        }
    }

    private fun candidates(): List<String> {
        // The linked set keeps insertion order and drops duplicates, so the DEFAULT_BASE line
        // below adds nothing new.
        val result = linkedSetOf<String>()
        // 默认地址优先，再试保存的地址和当前地址。
        result += DEFAULT_BASE
        prefs?.getString("api_base", null)?.let(::normalize)?.let(result::add)
        normalize(baseUrl)?.let(result::add)
        normalize(DEFAULT_BASE)?.let(result::add)
        return result.toList()
    }

    private suspend fun probe(client: HttpClient, host: String): Endpoint? {
        for (target in listOf("$host/api/app/endpoint", "$host/app-config.json")) {
            val body = runCatching {
                client.prepareRequest { url(target); method = HttpMethod.Get }.execute().bodyAsText()
            }.getOrNull() ?: continue
            // A decode failure or a blank api_base falls through to the next path.
            val endpoint = runCatching { json.decodeFromString<Endpoint>(body) }.getOrNull()
            if (endpoint != null && endpoint.api_base.isNotBlank()) return endpoint
        }
        return null
    }
}
