/*
 * Holds one stash record for kotlinx serialization, where only id must be present when decoding.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * A missing status decodes as "free", and every other absent field becomes null.
 */
@Serializable
data class WorkerStash(
    val id: Int,
    val product: String? = null,
    val variant: String? = null,
    val city: String? = null,
    val district: String? = null,
    val status: String = "free",
    val created_at: String? = null
)
