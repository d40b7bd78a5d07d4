/*
 * Serializable broadcast message. The image, call-to-action and accent fields default to null when
 * missing from decoded input.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class Broadcast(
    val id: Int,
    val title: String,
    val text: String,
    val image_url: String? = null,
    val created_at: String,
    val cta_label: String? = null,
    val cta_url: String? = null,
    val accent: String? = null
)
