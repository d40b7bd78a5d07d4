/*
 * A plain serializable record of one table's settings, seat counts and state, with no behaviour of
 * its own.
 */
package com.fenneria.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as keys, so fields with defaults may be absent
 * from input while the rest are required.
 */
@Serializable
data class DurakTable(
    val id:           Int,
    val name:         String,
    val image_url:    String?      = null,
    val bet:          Double,
    val seats_total:  Int,
    val bots_count:   Int,
    val is_private:   Boolean      = false,
    val join_code:    String?      = null,
    val creator_id:   Int?         = null,
    val is_active:    Boolean,
    val has_password: Boolean      = false,
    val created_at:   String,
    val online:       Int          = 0,
    val seats_taken:  Int          = 0
)
