package com.fenneria.data

import kotlinx.serialization.Serializable

/** Причина обращения: key и отображаемый label. */
@Serializable
data class DisputeReason(val key: String, val label: String)
