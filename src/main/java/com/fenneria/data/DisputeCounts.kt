/*
 * Holds two serializable dispute counters, each decoding as zero when absent.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class DisputeCounts(
    val open: Int = 0,
    val unread: Int = 0,
)
