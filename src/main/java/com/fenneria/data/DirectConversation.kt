package com.fenneria.data

import kotlinx.serialization.Serializable

/** One user's support thread in the staff inbox. */
@Serializable
data class DirectConversation(
    val user: UserShort,
    val last_message: DirectMessage? = null,
    val unread: Int = 0,
)
