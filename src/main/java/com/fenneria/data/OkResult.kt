/*
 * Serializable result with one success flag, which is true when the input omits it.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable data class OkResult(val ok: Boolean = true)
