/*
 * Serializable model holding a single emoji string for a chat reaction.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatReactionIn(val emoji: String)
