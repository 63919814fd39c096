/*
 * Serializable reply to a chunk upload, carrying an offset and a completion flag.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileMusicUploadChunkResponse(
    val offset: Long,
    val complete: Boolean,
)
