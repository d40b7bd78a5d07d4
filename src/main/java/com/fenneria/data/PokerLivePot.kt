/*
 * Serializable pot record with an amount, eligible and winners integer lists, and win_per.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class PokerLivePot(
    val amount: Double,
    val eligible: List<Int> = emptyList(),
    val winners: List<Int> = emptyList(),
    val win_per: Double = 0.0,
)
