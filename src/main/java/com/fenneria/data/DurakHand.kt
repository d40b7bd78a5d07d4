/*
 * Serializable record of one user's finished hand at a table, with bet, win amount and winner
 * flag.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Seats stay as untyped JSON elements; seats and trump default when absent.
 */
@Serializable
data class DurakHand(
    val id: Int,
    val table_id: Int,
    val user_id: Int,
    val bet: Double,
    val win: Double,
    val is_winner: Boolean,
    val seats: List<JsonElement> = emptyList(),
    val trump: String? = null,
    val created_at: String
)
