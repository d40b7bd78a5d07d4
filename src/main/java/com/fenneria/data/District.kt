/*
 * Serializable district record with no field defaults, so decoding needs all three keys present.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class District(
    val id: Int,
    val name: String,
    val is_active: Boolean,
)
