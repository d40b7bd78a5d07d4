package com.fenneria.data

/**
 * Every call suspends, so it must run from a coroutine or suspend function.
 */
object Api {
    // Signed-in user's casino stats, referrals and worker stats, fetched with the auth header.
    suspend fun myCasinoStats(): CasinoStats = getJson("/api/users/me/casino-stats", emptyMap())
    suspend fun myReferrals(): List<UserShort> = getJson("/api/users/me/referrals", emptyMap())
    suspend fun workerMe(): WorkerStats = getJson("/api/workers/me", emptyMap())
}
