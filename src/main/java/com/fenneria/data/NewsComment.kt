/*
 * Serializable news comment carrying its author, like state and nested replies.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from the decoded input fall back to the defaults shown.
 */
@Serializable data class NewsComment(
    val id: Int,
    val user: UserShort,
    val text: String,
    val parent_id: Int? = null,
    val is_deleted: Boolean = false,
    val created_at: String,
    val likes_count: Int = 0,
    val is_liked: Boolean = false,
    val replies: List<NewsComment> = emptyList()
)
