package com.fenneria.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Partial `PATCH /api/users/me`: only the fields that are set are sent. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class UpdateMe(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val bio: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("avatar_url") val avatarUrl: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("banner_url") val bannerUrl: String? = null,
)
