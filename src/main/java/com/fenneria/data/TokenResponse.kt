/*
 * Serializable token reply pairing an access token with its user.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Decoding uses "bearer" when token_type is absent.
 */
@Serializable
data class TokenResponse(
    val access_token: String,
    val token_type: String = "bearer",
    val user: User
)
