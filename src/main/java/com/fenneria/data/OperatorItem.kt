/*
 * Serializable pair of a label and a URL, both required when decoding.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class OperatorItem(
    val label: String,
    val url: String,
)
