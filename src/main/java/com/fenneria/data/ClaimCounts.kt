/*
 * Serializable claim tallies where each of the three counts defaults to zero when missing.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimCounts(
    val purchases: Int = 0,
    val not_found: Int = 0,
    val late_pickup: Int = 0
)
