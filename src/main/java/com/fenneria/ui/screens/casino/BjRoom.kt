/*
 * Holds one card-game room with a dealer, as decoded by kotlinx.serialization: stake, status, both
 * players' and the dealer's cards and totals, done flags, outcomes and winnings.
 */
package com.fenneria.ui.screens.casino

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to these values.
 */
@Serializable
data class BjRoom(
    val id: Int = 0,
    val room_id: Int = 0,
    val code: String = "",
    val bet: Double = 0.0,
    val status: String = "waiting",
    val player1_name: String? = null,
    val player2_name: String? = null,
    val my_turn: Boolean = false,
    val my_cards: List<String> = emptyList(),
    val opponent_cards: List<String> = emptyList(),
    val dealer_cards: List<String> = emptyList(),
    val my_total: Int? = null,
    val opponent_total: Int? = null,
    val dealer_total: Int? = null,
    val my_done: Boolean = false,
    val opponent_done: Boolean = false,
    val done: Boolean = false,
    val my_outcome: String? = null,
    val opponent_outcome: String? = null,
    val my_win: Double = 0.0,
) {
    /**
     * Prefers id and falls back to room_id only when id is zero, e.g. id=0, room_id=17 gives 17.
     */
    val roomId: Int get() = if (id != 0) id else room_id
}
