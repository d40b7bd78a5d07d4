/*
 * Holds one user's poker hand at a table: stake, payout, win flag, raw seat data and creation
 * time.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Input without seats decodes to an empty list, and each seat stays untyped JSON.
 */
@Serializable
data class PokerHand(
    val id: Int,
    val table_id: Int,
    val user_id: Int,
    val bet: Double,
    val win: Double,
    val is_winner: Boolean,
    val seats: List<JsonElement> = emptyList(),
    val created_at: String
)
