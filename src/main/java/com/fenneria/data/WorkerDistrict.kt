/*
 * Serializable record of a nullable district and city, with a count defaulting to zero.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkerDistrict(
    val district: String? = null,
    val city: String? = null,
    val count: Int = 0
)
