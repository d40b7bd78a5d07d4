/*
 * Describes one stash record for kotlinx.serialization, where only id must be present and other
 * fields default.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class StashOut(
    val id: Int,
    val city_name: String? = null,
    val district_name: String? = null,
    val address: String = "",
    val description: String = "",
    val images: List<String> = emptyList(),
    val lat: Double? = null,
    val lng: Double? = null,
)
