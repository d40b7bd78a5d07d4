/*
 * Holds a dispute message's text and optional media for kotlinx serialization.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when text or media keys are absent.
 */
@Serializable data class DisputeMessageIn(
    val text: String = "", val media_url: String? = null, val media_type: String? = null)
