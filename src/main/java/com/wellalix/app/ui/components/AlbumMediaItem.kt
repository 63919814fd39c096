/*
 * Holds one album entry: media URL, type string, optional caption and thumbnail.
 */
package com.wellalix.app.ui.components

data class AlbumMediaItem(
    val url: String,
    val type: String,
    val caption: String? = null,
    val thumbUrl: String? = null,
)
