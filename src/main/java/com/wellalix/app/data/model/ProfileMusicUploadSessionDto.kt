/*
 * Serializable upload session state; chunkSize falls back to 262,144 (256 × 1024) when decoded
 * input omits it.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileMusicUploadSessionDto(
    val uploadId: String,
    val offset: Long,
    val totalSize: Long,
    val fileName: String,
    val chunkSize: Int = 256 * 1024,
)
