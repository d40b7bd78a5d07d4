/*
 * Serializable chat message carrying sender id and name, text, and a timestamp kept as a string.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveChatMsg(val user_id: Int, val username: String, val text: String, val ts: String)
