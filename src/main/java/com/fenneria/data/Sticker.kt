/*
 * Serializable sticker record; only id and url must be present when decoding, other fields take
 * their defaults.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class Sticker(
    val id: Int,
    val url: String,
    val pack: String = "true",
    val min_level: Int = 0,
    val order: Int = 0,
    val is_active: Boolean = true
)
