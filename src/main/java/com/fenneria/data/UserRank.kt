/*
 * Holds one user's rank data as a serializable value that is copied whole and compared by its
 * fields.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input, so next_min and next_name are null
 * there.
 */
@Serializable
data class UserRank(
    val name: String,
    val icon: String,
    val color: String,
    val level: Int,
    val xp: Double,
    val current_min: Double,
    val next_min: Double? = null,
    val next_name: String? = null,
    val progress: Double = 0.0,
    val unlocks: List<String> = emptyList(),
    val description: String? = null
)
