/*
 * Upload result carrying the media URL; contentType falls back to "image" when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteMediaUploadResponse(
    val url: String,
    val contentType: String = "image"
)
