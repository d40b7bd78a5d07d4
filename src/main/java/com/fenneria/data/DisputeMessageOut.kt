package com.fenneria.data

import kotlinx.serialization.Serializable

/** Сообщение в чате диспута. */
@Serializable
data class DisputeMessageOut(
    val id: Int,
    val user_id: Int? = null,
    val username: String? = null,
    val avatar_url: String? = null,
    val text: String = "",
    val media_url: String? = null,
    val media_type: String? = null,
    val is_staff: Boolean = false,
    val created_at: String? = null,
)
