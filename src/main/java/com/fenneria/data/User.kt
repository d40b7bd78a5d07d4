package com.fenneria.data

import kotlinx.serialization.Serializable

/** The signed-in account as `/api/users/me` returns it. */
@Serializable
data class User(
    val id: Int,
    val username: String,
    val role: String = "user",
    val balance: Double = 0.0,
    val chip_balance: Double = 0.0,
    val is_worker: Boolean = false,
    val avatar_url: String? = null,
    val banner_url: String? = null,
    val bio: String? = null,
    val ref_code: String? = null,
    /** Turnover that ranks follow. */
    val xp: Double = 0.0,
    val created_at: String? = null,
)
