/*
 * Serializable model of one chat message, with its author, optional media, reaction summaries and
 * an optional reply preview.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Fields without default values must be present when decoding.
 */
@Serializable
data class ChatMessage(
  val id: Int,
  val user: UserShort,
  val text: String,
  val media_url: String? = null,
  val media_type: String? = null,
  val is_pinned: Boolean = false,
  val is_deleted: Boolean,
  val created_at: String,
  val reactions: List<ChatReactionSummary> = emptyList(),
  val reply_to: ChatReplyPreview? = null
)
