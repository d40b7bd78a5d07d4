/*
 * Serializable casino totals. No field has a default, so decoding needs all four present.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class CasinoStats(
    val rounds_total: Int,
    val bets_total: Double,
    val wins_total: Double,
    val profit: Double
)
