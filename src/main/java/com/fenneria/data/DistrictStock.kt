/*
 * Serializable record pairing a district id with its stock count, zero when missing.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class DistrictStock(
    val district_id: Int,
    val stock: Int = 0
)
