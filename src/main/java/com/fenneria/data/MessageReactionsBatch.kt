package com.fenneria.data

import kotlinx.serialization.Serializable

/** Reaction summaries for a single message. */
@Serializable
data class MessageReactionsBatch(
    val message_id: Int,
    val reactions: List<ChatReactionSummary> = emptyList()
)
