/*
 * Holds one immutable, serializable snapshot of a live poker table: blind, phase, pot and bet
 * amounts, whose turn it is, community cards, side pots, showdown results and seats.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * The serializer matches keys to these snake_case property names, and input may omit any field
 * with a default, while table_id, blind and phase must be present.
 */
@Serializable
data class PokerLiveState(
    val table_id: Int,
    val blind: Double,
    val phase: String,
    val pot: Double = 0.0,
    val current_bet: Double = 0.0,
    val min_raise: Double = 0.0,
    val dealer_idx: Int = 0,
    val turn_idx: Int = 0,
    val turn_user_id: Int? = null,
    val turn_deadline: Double? = null,
    val turn_seconds: Int = 20,
    val finished: Boolean = false,
    val winner_ids: List<Int> = emptyList(),
    val win_per: Double = 0.0,
    val community: List<String> = emptyList(),
    val pots: List<PokerLivePot> = emptyList(),
    val showdown: List<PokerLiveShowdown> = emptyList(),
    val seats: List<PokerLiveSeat> = emptyList()
)
