/*
 * Serializable pair of nullable attack and defense strings, each defaulting to null when absent.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class DurakTablePair(
    val attack: String? = null,
    val defense: String? = null
)
