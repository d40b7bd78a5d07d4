/*
 * Serializable direct message between two users; the null-defaulted media, read time and reply
 * fields may be absent when decoded.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectMessage(
    val id: Int,
    val sender: UserShort,
    val recipient: UserShort,
    val text: String,
    val media_url: String? = null,
    val media_type: String? = null,
    val read_at: String? = null,
    val created_at: String,
    val reply_to: ChatReplyPreview? = null,
)
