/*
 * Serializable rate record; field names match serialized keys, and updated_at stays raw text.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class CurrencyRate(
    val code: String,
    val name: String,
    val rate_rub: Double,
    val updated_at: String
)
