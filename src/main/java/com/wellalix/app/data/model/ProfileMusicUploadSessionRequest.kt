package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** Opens a chunked profile-music upload (POST /api/profile-music/me/upload/session). */
@Serializable
data class ProfileMusicUploadSessionRequest(
    val fileName: String,
    val totalSize: Long,
)
