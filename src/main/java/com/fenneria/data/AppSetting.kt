/*
 * Serializable pair of string key and value; both fields are required when decoding.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class AppSetting(val key: String, val value: String)
