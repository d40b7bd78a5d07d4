/*
 * Serializable news-comment payload: required text, plus a parent_id that stays null unless given.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class SendNewsComment(
    val text: String,
    val parent_id: Int? = null,
)
