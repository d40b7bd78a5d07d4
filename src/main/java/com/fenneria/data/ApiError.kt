/*
 * Serializable error body whose detail field defaults to null when it is absent.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val detail: String? = null)
