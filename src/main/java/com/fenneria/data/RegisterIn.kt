/*
 * Holds three required strings and five nullable fields that default to null, so callers can omit
 * them.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterIn(
    val username: String,
    val password: String,
    val invite_code: String,
    val email: String? = null,
    val phone: String? = null,
    val city_id: Int? = null,
    val device_id: String? = null,
    val device_label: String? = null,
)
