/*
 * Holds one seat's state at a live poker table as a serializable record; any field with a default
 * may be omitted when decoding.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used unchanged as the serialized keys.
 */
@Serializable
data class PokerLiveSeat(
    val user_id: Int,
    val username: String,
    val is_bot: Boolean = false,
    val is_me: Boolean = false,
    val stack: Double,
    val bet_in_round: Double = 0.0,
    val total_contributed: Double = 0.0,
    val folded: Boolean = false,
    val is_all_in: Boolean = false,
    val last_action: String = "",
    val hole: List<String>? = null
)
