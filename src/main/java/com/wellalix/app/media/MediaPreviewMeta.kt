/*
 * Preview result: optional JPEG bytes plus width and height, zero when unknown.
 */
package com.wellalix.app.media

data class MediaPreviewMeta(
    val thumbJpeg: ByteArray? = null,
    val width: Int = 0,
    val height: Int = 0,
)
