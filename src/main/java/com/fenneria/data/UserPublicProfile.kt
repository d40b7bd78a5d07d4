/*
 * Carries one user's public profile, casino stats and rank as a serializable value.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present when decoding or decoding fails; avatar_url, bio and
 * rank become null when absent.
 */
@Serializable
data class UserPublicProfile(
    val id: Int,
    val username: String,
    val avatar_url: String? = null,
    val bio: String? = null,
    val role: String,
    val created_at: String,
    val last_seen_at: String,
    val is_online: Boolean,
    val referrals_count: Int,
    val casino_stats: UserPublicCasinoStats,
    val rank: UserRank? = null
)
