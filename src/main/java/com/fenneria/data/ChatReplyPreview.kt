package com.fenneria.data

import kotlinx.serialization.Serializable

/** Skrót wiadomości, na którą ktoś odpowiada. */
@Serializable
data class ChatReplyPreview(val id: Int, val username: String, val text: String = "", val media_type: String? = null)
