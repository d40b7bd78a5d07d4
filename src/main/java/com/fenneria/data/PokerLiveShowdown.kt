/*
 * Serializable per-player showdown entry; a missing best5 or rank decodes as an empty list or
 * zero.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class PokerLiveShowdown(
    val user_id: Int, val username: String,
    val hole: List<String>, val best5: List<String> = emptyList(),
    val rank: Int = 0, val label: String,
)
