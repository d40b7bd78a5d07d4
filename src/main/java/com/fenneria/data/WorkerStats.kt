package com.fenneria.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkerStats(
    val id: Int,
    val username: String,
    val avatar_url: String? = null,
    val stash_rate: Double = 0.0,
    val fine_rate: Double = 0.0,
    val laid: Int = 0,
    val free: Int = 0,
    val issued: Int = 0,
    val found: Int = 0,
    val lost: Int = 0,
    val removed: Int = 0,
    val payable_stashes: Int = 0,
    val earned: Double = 0.0,
    val fines: Double = 0.0,
    val paid: Double = 0.0,
    val balance: Double = 0.0,
    val payouts: List<WorkerPayout> = emptyList(),
    val top_districts: List<WorkerDistrict> = emptyList(),
    val recent: List<WorkerStash> = emptyList(),
)
