/*
 * Serializable upload reply: the file's URL and an optional media type.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(val url: String, val media_type: String? = null)
