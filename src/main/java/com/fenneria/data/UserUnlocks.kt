/*
 * Holds a user's unlock strings and level; missing fields decode to an empty list and zero.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class UserUnlocks(
    val unlocks: List<String> = emptyList(),
    val level: Int = 0,
)
