/*
 * Serializable player record; only user_id and username are required, the rest default when
 * absent.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class DurakLivePlayer(
    val user_id: Int,
    val username: String,
    val is_bot: Boolean = false,
    val is_me: Boolean = false,
    val out: Boolean = false,
    val hand_size: Int = 0,
    val hand: List<String>? = null,
)
