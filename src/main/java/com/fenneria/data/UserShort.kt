package com.fenneria.data

import kotlinx.serialization.Serializable

// ── User ──────────────────────────────────────────────────────────────────────

@Serializable
data class UserShort(
    val id: Int,
    val username: String,
    val avatar_url: String? = null,
    val role: String,
)
