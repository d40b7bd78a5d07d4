/*
 * Identifies a profile by an optional user id and username, both defaulting to null.
 */
package com.fenneria.ui.components

data class ProfileTarget(
    val userId: Int? = null,
    val username: String? = null
)
