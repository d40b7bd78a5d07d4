/*
 * Serializable payload for creating a Durak table, with defaults for bet, seats, bots and privacy.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateDurakTable(
    val name: String,
    val bet: Double = 10.0,
    val seats_total: Int = 2,
    val bots_count: Int = 1,
    val is_private: Boolean = false,
    val password: String? = null
)
