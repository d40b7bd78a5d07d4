/*
 * Serializable payload of text, optional media and reply id; every field has a default, so an
 * empty object decodes.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportSend(
    val text: String = "",
    val media_url: String? = null,
    val media_type: String? = null,
    val reply_to_id: Int? = null
)
