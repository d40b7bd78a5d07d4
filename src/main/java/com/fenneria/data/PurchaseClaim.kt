/*
 * Holds one purchase claim as a serializable record, where the id, user, type, status, amount and
 * creation time are required.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input, and they then take those defaults.
 */
@Serializable
data class PurchaseClaim(
    val id: Int,
    val user_id: Int,
    val claim_type: String,
    val status: String,
    val amount: Double,
    val description: String = "",
    val proof_url: String? = null,
    val admin_comment: String? = null,
    val created_at: String,
    val processed_at: String? = null,
    val chat_link: String? = null
)
