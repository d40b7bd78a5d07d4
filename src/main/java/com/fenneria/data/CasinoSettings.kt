/*
 * Describes one flat record of casino configuration for kotlinx.serialization, grouping bet
 * limits, odds, payout multipliers, image links and on/off flags by game prefix, so JSON keys
 * match these snake_case property names exactly.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When decoding, every property without a default (the spin, books, durak and poker figures and
 * wheel_period) must be present or decoding fails. Every property with a default may be omitted
 * and then becomes null, or an empty list for wheel_sectors. Every trueslot, roulette, blackjack,
 * crash and olympus property is nullable, so these groups can be absent entirely.
 */
@Serializable
data class CasinoSettings(
    val spin_win_chance: Double,
    val spin_min_bet: Double,
    val spin_max_bet: Double,
    val spin_payout_multiplier: Double,
    val spin_image_url: String? = null,
    val books_win_chance: Double,
    val books_min_bet: Double,
    val books_max_bet: Double,
    val books_payout_multiplier: Double,
    val books_image_url: String? = null,
    val durak_win_chance: Double,
    val durak_min_bet: Double,
    val durak_max_bet: Double,
    val durak_payout_multiplier: Double,
    val durak_image_url: String? = null,
    val poker_win_chance: Double,
    val poker_min_bet: Double,
    val poker_max_bet: Double,
    val poker_payout_multiplier: Double,
    val poker_image_url: String? = null,

    // Wheel sectors are kept as raw JSON elements.
    val wheel_period: String,
    val wheel_sectors: List<JsonElement> = emptyList(),
    val wheel_image_url: String? = null,
    val trueslot_enabled: Boolean? = null,
    val trueslot_min_cluster: Int? = null,
    val trueslot_initial_chase_chance: Double? = null,
    val trueslot_payout_cap_mult: Double? = null,
    val trueslot_rtp_target: Double? = null,
    val trueslot_image_url: String? = null,

    val roulette_min_bet: Double? = null,
    val roulette_max_bet: Double? = null,
    val roulette_enabled: Boolean? = null,
    val roulette_image_url: String? = null,

    val blackjack_min_bet: Double? = null,
    val blackjack_max_bet: Double? = null,
    val blackjack_enabled: Boolean? = null,
    val blackjack_image_url: String? = null,

    val crash_enabled: Boolean? = null,
    val crash_min_bet: Double? = null,
    val crash_max_bet: Double? = null,
    val crash_image_url: String? = null,
    val olympus_enabled: Boolean? = null,
    val olympus_min_bet: Double? = null,
    val olympus_max_bet: Double? = null,
    val olympus_image_url: String? = null,
)
