/*
 * Serializable comment record with author summary, text, deletion flag and timestamp.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentOut(
    val id: Int,
    val user: UserShort,
    val text: String,
    val is_deleted: Boolean,
    val created_at: String
)
