/*
 * Serializable record of one round: id, game, bet, win and created_at string.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class ChipRound(
    val id: Int,
    val game: String,
    val bet: Double,
    val win: Double,
    val created_at: String,
)
