/*
 * Carries one code string, serializable through kotlinx.serialization's generated serializer.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoRedeem(
    val code: String
)
