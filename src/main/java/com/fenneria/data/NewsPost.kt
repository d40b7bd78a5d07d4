/*
 * Represents a single news post with its text, images, flags, counters and optional author, in a
 * form kotlinx.serialization can encode and decode.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys exactly as written. When decoding, only id, title
 * and created_at must be present, and any other missing key takes the default shown.
 */
@Serializable
data class NewsPost(
    val id: Int,
    val title: String,
    val body: String = "",
    val excerpt: String? = null,
    val cover_url: String? = null,
    val images: List<String> = emptyList(),
    val accent: String? = null,
    val is_published: Boolean = true,
    val is_pinned: Boolean = false,
    val allow_comments: Boolean = true,
    val views_count: Int = 0,
    val author: UserShort? = null,
    val created_at: String,
    val updated_at: String? = null,
    val likes_count: Int = 0,
    val is_liked: Boolean = false,
    val comments_count: Int = 0,
)
