/*
 * Serializable payload for opening a dispute: only order_id is required, and the other fields fall
 * back to their defaults when absent.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class OpenDisputeIn(
    val order_id: Int,
    val reason: String = "not_found",
    val text: String = "",
    val media_url: String? = null,
    val media_type: String? = null,
)
