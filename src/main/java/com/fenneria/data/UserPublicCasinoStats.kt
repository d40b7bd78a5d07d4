/*
 * Carries aggregate round, bet, win and profit totals as serializable data.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * by_game defaults to an empty map, so input without it still decodes.
 */
@Serializable
data class UserPublicCasinoStats(
    val rounds_total: Int,
    val bets_total: Double,
    val wins_total: Double,
    val profit: Double,
    val by_game: Map<String, Map<String, Double>> = emptyMap(),
)
