/*
 * Describes one top-up request record for kotlinx.serialization, where each snake_case property
 * name is used as its serialized key.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be missing when decoding, but id, user_id, amount, status and
 * created_at must be present.
 */
@Serializable
data class TopupRequest(
    val id: Int,
    val user_id: Int,
    val card_id: Int? = null,
    val amount: Double,
    val display_amount: Double? = null,
    val display_currency: String? = null,
    val expires_at: String? = null,
    val status: String,
    val user_comment: String? = null,
    val admin_comment: String? = null,
    val proof_url: String? = null,
    val created_at: String,
    val processed_at: String? = null
)
