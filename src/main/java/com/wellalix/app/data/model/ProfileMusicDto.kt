package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** A user's profile track; [streamUrl] is a /uploads/… path on the backend. */
@Serializable
data class ProfileMusicDto(
    val id: Long? = null,
    val userId: Long? = null,
    val title: String = "",
    val durationSec: Int = 0,
    val streamUrl: String = "",
)
