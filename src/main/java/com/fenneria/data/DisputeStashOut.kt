/*
 * Serializable dispute record in which only id must be present; any missing field takes its
 * default when decoded.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class DisputeStashOut(
    val id: Int,
    val city_name: String? = null,
    val district_name: String? = null,
    val address: String = "",
    val status: String = "",
    val worker_name: String? = null,
)
