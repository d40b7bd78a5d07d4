/*
 * Describes one poker table's settings and occupancy for kotlinx.serialization.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Input may omit image_url, online and seats_taken, which then take their defaults.
 */
@Serializable
data class PokerTable(
    val id: Int,
    val name: String,
    val image_url: String? = null,
    val blind: Double,
    val min_buyin: Double,
    val max_buyin: Double,
    val seats_total: Int,
    val bots_count: Int,
    val is_active: Boolean,
    val online: Int = 0,
    val seats_taken: Int = 0
)
