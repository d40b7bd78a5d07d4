/*
 * Serializable join request whose code and password both default to null.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class DurakJoin(
    val join_code: String? = null,
    val password: String? = null,
)
