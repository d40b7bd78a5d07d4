/*
 * Serializable chat payload: text defaults to empty, and the media and reply fields default to
 * null.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class SendChat(
    val text: String = "",
    val media_url: String? = null,
    val media_type: String? = null,
    val reply_to_id: Int? = null,
)
