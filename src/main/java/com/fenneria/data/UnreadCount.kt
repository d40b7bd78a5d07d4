/*
 * Serializable count of unread items, zero when the field is absent.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCount(val count: Int = 0)
