/*
 * Carries an uploaded media item's URL, with optional thumbnail URL and pixel dimensions.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when thumbUrl, width or height are absent.
 */
@Serializable
data class MediaUploadResponse(
    val url: String,
    val thumbUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null
)
