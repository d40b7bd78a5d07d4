/*
 * Holds one serializable snapshot of a blackjack hand: bet, both sides' cards and totals, allowed
 * actions, outcome, winnings and balance.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Property names such as player_total serve as field keys; fields without defaults (bet, totals,
 * done, balance) must be present when decoding.
 */
@Serializable
data class BlackjackState(
    val bet: Double,
    val player: List<String> = emptyList(),
    val dealer: List<String> = emptyList(),
    val player_total: Int,
    val dealer_total: Int,
    val done: Boolean,
    val outcome: String? = null,
    val doubled: Boolean = false,
    val can_hit: Boolean = false,
    val can_stand: Boolean = false,
    val can_double: Boolean = false,
    val win: Double = 0.0,
    val balance: Double
)
