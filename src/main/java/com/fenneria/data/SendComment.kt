/*
 * Serializable comment payload with one required text field and no defaults.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class SendComment(
    val text: String,
)
