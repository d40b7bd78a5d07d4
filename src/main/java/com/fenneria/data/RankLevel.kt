/*
 * Describes one rank tier: its entry thresholds, display fields, unlocks and bonus balance.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is missing; defaulted fields such as min_claims or
 * unlocks may be omitted.
 */
@Serializable
data class RankLevel(
    val id: Int,
    val name: String,
    val min_xp: Double,
    val min_purchases: Int = 0,
    val min_casino_spent: Double = 0.0,
    val min_total_spent: Double = 0.0,
    val min_claims: Int = 0,
    val icon: String,
    val color: String,
    val order: Int,
    val is_active: Boolean,
    val unlocks: List<String> = emptyList(),
    val bonus_balance: Double = 0.0,
    val description: String? = null
)
