/*
 * Serializable seat occupant; avatar URL and join time default to null, so input may omit them.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveSeat(val user_id: Int, val username: String, val avatar_url: String? = null, val joined_at: String? = null)
