package com.fenneria.data

import kotlinx.serialization.Serializable

/** Agregat reakcji pod wiadomością. */
@Serializable
data class ChatReactionSummary(val emoji: String, val count: Int, val reacted: Boolean = false)
