/*
 * Serializable city record whose districts default to an empty list when omitted.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class City(
    val id: Int,
    val name: String,
    val is_active: Boolean,
    val districts: List<District> = emptyList()
)
